/*
 * Image view that draws a frame layout as outlined rectangles, one per placeholder, plus an outer
 * border. Each placeholder is also filled, but only while the view is marked current. setFrame
 * must be called before the first draw, because onDraw iterates the frame's placeholders directly.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;

public class FrameModelView extends ImageView {
	
	private PPPFrame frame;
	private boolean current;
	private int strokeWidth;
	
	private final Paint strokePaint;
	private final Paint fillPaint;
	private final Paint basePaint;

	public FrameModelView(Context context, boolean isCurrent) {
		super(context);
		current = isCurrent;
		strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.model_stroke_size);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(0xFFFFFFFF);
		// Copies the stroke paint's white color and settings; onDraw replaces its color for each
		// placeholder.
		fillPaint = new Paint(strokePaint);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		
		basePaint = new Paint();
		basePaint.setColor(0xFFFFFFFF);
	}
	
	public void setFrame(PPPFrame newFrame) {
		frame = newFrame;
	}
	
	@Override
	public void onDraw(Canvas c) {
		// Shrinks the drawing area by one stroke width and shifts it by half a stroke, so the
		// outer strokes lie fully inside the view.
		final int maxWidth = getMeasuredWidth() - strokeWidth;
        final int maxHeight = getMeasuredHeight() - strokeWidth;
        
        float hDiff = strokeWidth / 2;
        float wDiff = strokeWidth / 2;
        
        for (PPPPlaceholder ph : frame.getPlaceholders()) {
        	// Placeholder coordinates are percentages of the drawable area; e.g. a 200 px width
        	// and a 4 px stroke give maxWidth 196, and x 50 with width 50 gives left 100 and right
        	// 198.
        	double left = ph.getX() * maxWidth / 100.0F + (int) wDiff;
        	double right = (ph.getX() + ph.getWidth()) * maxWidth / 100.0F + (int) wDiff;
        	double top = ph.getY() * maxHeight / 100.0F + (int) hDiff;
        	double bottom = (ph.getY() + ph.getHeight()) * maxHeight / 100.0F + (int) hDiff;
        	
        	if (current) {
        		// The fill color is the placeholder's own colour.
        		fillPaint.setColor(ph.getColor());
            	c.drawRect((int) left, (int) top, (int) right, (int) bottom, fillPaint);
        	}
        	
        	c.drawRect((int) left, (int) top, (int) right, (int) bottom, strokePaint);
        }
        
        // draw the canvas border
        c.drawRect(hDiff, wDiff, maxWidth + wDiff, maxHeight + hDiff, strokePaint);
    }

	/**
	 * Reports the current flag rather than the view's own selected state.
	 */
	@Override
	public boolean isSelected() {
		return current;
	}
	
	public void setCurrentFrame(boolean isCurrent) {
		current = isCurrent;
	}
}
