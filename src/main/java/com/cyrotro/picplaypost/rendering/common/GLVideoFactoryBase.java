/*
 * Holds the scale, output size, frameRect and padding offset that subclasses fix in their
 * constructors, and uses them to map frame-instance coordinates into output pixels.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public abstract class GLVideoFactoryBase {

     protected int sourceWidth;
     protected int sourceHeight;
     protected float scale;
     protected int outputWidth;
     protected int outputHeight;
     protected Context context;
     protected Rect frameRect;
     protected PointF offset = new PointF(0, 0);

    protected PointF transformPoint(PointF p) {
        return transformCoords(p.x, p.y);
    }

    /**
     * Scales first and then adds the padding offset: at scale 0.5 and offset (0, 236.5), the point
     * (100, 200) maps to (50, 336.5).
     */
    protected PointF transformCoords(float x, float y) {
        float transformX = (scale * x) + offset.x;
        float transformY = (scale * y) + offset.y;
        return new PointF(transformX, transformY);
    }

    /**
     * Maps both corners the same way and returns a new RectF each time.
     */
    protected RectF transformRect(RectF r) {
        PointF p1 = transformPoint(new PointF(r.left, r.top));
        PointF p2 = transformPoint(new PointF(r.right, r.bottom));
        return new RectF(p1.x, p1.y, p2.x, p2.y);
    }
}
