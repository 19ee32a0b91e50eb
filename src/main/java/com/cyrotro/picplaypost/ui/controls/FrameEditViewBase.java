/*
 * Abstract view that maps between frame content coordinates and view coordinates through one
 * uniform scale plus a translation offset. Subclasses set frameWidth and frameHeight, then call
 * updateLayout, which picks the scale, clamps the offset and derives frameRect. The conversion
 * methods read that shared state afterwards, so they give meaningful results only once
 * updateLayout has run on a view with a non-zero size.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Base view for frame editing. **/
public abstract class FrameEditViewBase extends View {

	/**
	 * Content size in frame units; updateLayout reads both, so they must be set before it is
	 * called.
	 */
	protected int frameHeight;
	protected int frameWidth;
	/** the scaling factor from frame content to current view display */
	protected float scale;

	/**
	 * Records the scale chosen by updateLayout; within the shown code only updateLayout writes it.
	 */
	protected float fitScale;
	/** the offset from content coordinates to view coordinates */
	protected PointF offset = new PointF(0, 0);
	/** the part of the frame that occupies the visible portion of the view */
	protected Rect frameRect;
	protected PointF dragStart = null;

	public FrameEditViewBase(Context context) {
		super(context);
	}

	public FrameEditViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameEditViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Removes the extra space around the frame
	 */
	protected void updateLayout() {
		if (offset == null) {
			offset = new PointF(0,0);
		}
		// view smaller than frame? -> scale down to fit the view
		if (getHeight() < frameHeight || getWidth() < frameWidth) {
			// Takes the smaller of the width and height ratios so both sides fit, floors it at 0
			// and caps it at 1; e.g. a 500x400 view and a 1000x1000 frame give min(0.5, 0.4) =
			// 0.4.
			scale = 0;
			scale = Math.max(Math.min((float)getWidth() / frameWidth, (float)getHeight() / frameHeight), scale);
			scale = Math.min(1f, scale); // max 100%
		} else {
			scale = 1f;
		}
		float frameDisplayHeight = scale * frameHeight;
		float frameDisplayWidth = scale * frameWidth;
		// don't allow offset to introduce white space on bottom/right edges
		offset.x = Math.max(offset.x, getWidth() - frameDisplayWidth);
		offset.y = Math.max(offset.y, getHeight() - frameDisplayHeight);
		// don't allow offset to introduce white space on top/left edges
		float xMaxOffset = Math.max(0f, (getWidth() - frameDisplayWidth) / 2f);
		float yMaxOffset = Math.max(0f, (getHeight() - frameDisplayHeight) / 2f);
		offset.x = Math.min(offset.x, xMaxOffset);
		offset.y = Math.min(offset.y, yMaxOffset);

		fitScale = scale;

		// frame rect is in frame view coordinates, not content coordinates
		frameRect = rectFToRect(contentRectToView(new Rect(0, 0, frameWidth, frameHeight)));
	}
	
	/**
	 * Converts point in view coordinates to corresponding point in content coordinates
	 * @param viewPoint
	 * @return corresponding point on content
	 */
	public PointF viewToContent(PointF viewPoint) {
		return viewToContent(viewPoint.x, viewPoint.y);
	}

	/**
	 * Converts point in view coordinates to corresponding point in content coordinates
	 * @param x
	 * @param y
	 * @return corresponding point on content
	 */
	public PointF viewToContent(float x, float y) {
		if (offset == null) { 
			return null;
		} else {
			// Inverse of contentToView. scale is 0 until updateLayout runs on a sized view, and
			// then this division yields infinite or NaN coordinates.
			return new PointF((x - offset.x) / scale, (y - offset.y) / scale);
		}
	}
	
	/**
	 * Converts point in content coordinates to corresponding point in view
	 * @param contentPoint
	 */
	protected PointF contentToView(PointF contentPoint) {
		return contentToView(contentPoint.x, contentPoint.y);
	}
	
	/**
	 * Converts point in content coordinates to corresponding point in view
	 * @param x
	 * @param y
	 */
	protected PointF contentToView(float x, float y) {
		// Content x maps to scale * x + offset.x; e.g. scale 0.4 and offset 50 map x 100 to 90.
		return new PointF(scale * x + offset.x, scale * y + offset.y);
	}
	
	protected RectF contentRectToView(Rect contentRect) {
		return mapRectToView(rectToRectF(contentRect));
	}
	
	protected RectF mapRectToView(RectF contentRect) {
		// Mapping only two corners is enough because the transform is a uniform scale plus a
		// translation, so the rectangle stays axis-aligned.
		PointF leftTop = contentToView(new PointF(contentRect.left, contentRect.top));
		PointF bottomRight = contentToView(new PointF(contentRect.right, contentRect.bottom));
		RectF target = new RectF(leftTop.x, leftTop.y, bottomRight.x, bottomRight.y);
		return target;
	}
	
	protected RectF rectToRectF(Rect rect) {
		return new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	protected Rect rectFToRect(RectF rect) {
		// The casts truncate toward zero, so a fractional edge such as 50.7 becomes 50.
		return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
	}

}
