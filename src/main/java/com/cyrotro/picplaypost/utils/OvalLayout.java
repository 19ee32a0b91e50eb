/*
 * A RelativeLayout that paints a filled circle with a white 14-pixel ring, centred in the view,
 * with the radius read from a dimension resource.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import co.mixcord.picplaypost.china.R;

public class OvalLayout extends RelativeLayout {

	/**
	 * The default of 60 is replaced by the resource value in the constructor.
	 */
	private float radius = 60;
	private Paint fillPaint;
	private Paint ringPaint;
	private Paint trackPaint;
	
    public OvalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setARGB(255,0,206,209);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        
        ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the circle's edge, so the ring reaches 7 pixels inside and 7
        // outside the radius.
        ringPaint.setStrokeWidth(14f);
        
        trackPaint = new Paint();
        trackPaint.setColor(Color.DKGRAY);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(14f);
        
        // getDimension returns pixels for this device's density.
        radius = context.getResources().getDimension(R.dimen.feed_progress_background_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre uses integer halves, so a width of 101 centres at 50. The fill is drawn
        // before the ring so the ring stays on top of the edge.
        canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, radius, fillPaint);
        canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, radius, ringPaint);
    }

}
