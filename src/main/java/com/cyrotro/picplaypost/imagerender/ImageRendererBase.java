/*
 * Holds the shared render geometry: scale, padding offset, output sizes and rectangle, plus the
 * canvas. It also maps layout coordinates into output pixels by scaling, then adding the offset.
 */
package com.cyrotro.picplaypost.imagerender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class ImageRendererBase {

    protected float scale;

    protected PointF offset = new PointF(0f, 0f);

    protected int frameWidth,frameHeight,outputWidth,outputHeight;

    protected Canvas canvas;

    protected Rect outputRect;

    protected Context context;

    protected PointF mapPoint(PointF p) {
        return mapCoords(p.x, p.y);
    }

    /**
     * Scale is applied first, then offset; with scale 300 and offset (0,150), the point (1,1) maps
     * to (300,450).
     */
    protected PointF mapCoords(float x, float y) {
        float nX = x * scale;
        float nY = y * scale;

        // apply offset
        nX += this.offset.x;
        nY += this.offset.y;

        PointF result = new PointF(nX, nY);

        return result;
    }

    /**
     * Only the two corners are mapped, which is enough because scaling and translation keep the
     * rectangle axis-aligned.
     */
    protected RectF mapRect(RectF r) {
        PointF a = new PointF(r.left, r.top);
        PointF b = new PointF(r.right, r.bottom);

        a = mapPoint(a);
        b = mapPoint(b);

        RectF result = new RectF(a.x, a.y, b.x, b.y);
        return result;
    }
}
