/*
 * An image view that clips its drawing to a rounded rectangle before the image is painted. In the
 * layout editor preview each hook returns early, so nothing is drawn there and the parent's
 * inflation hook is skipped.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
  
    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
  
    private void init() {
        if (isInEditMode()) {
            return;
        }
    }
  
    @Override
    protected void onFinishInflate() {
        if (isInEditMode()) {
            return;
        }
        super.onFinishInflate();
    }
  
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }

        
        Path clipPath = new Path();
      
        // The clip starts 5 pixels in from the left and top but runs to the full width and height,
        // with corner radii of 90 pixels on both axes.
        clipPath.addRoundRect(new RectF(5, 5, this.getWidth(), this.getHeight()), 90, 90, Path.Direction.CW);
        canvas.clipPath(clipPath);
        
        // Clipping has to come before the parent draw, because only drawing done after clipPath is
        // restricted to the path.
        super.onDraw(canvas);
    }
}
