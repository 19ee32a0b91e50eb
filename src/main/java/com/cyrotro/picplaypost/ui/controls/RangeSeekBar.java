/*
 * Two-thumb range slider over a numeric type. The selection is stored as two fractions,
 * normalizedMin <= normalizedMax within [0, 1], which are turned into pixels for drawing and touch
 * and back into T for the listener. A touch down picks the nearer thumb, each move updates that
 * thumb's fraction, and the lift or cancel sends the final range to the listener; moves also
 * notify when notifyWhileDragging is set. pressedMinThumb is null while no drag is active, which
 * blocks move and up events that did not start on a thumb.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range [min, max] between two absolute values.
 * Dragging a thumb moves that end of the range; the listener hears the range while dragging (when
 * asked to) and when the thumb is let go. Setting the range in code does not notify.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int LINE_COLOR = Color.rgb(158, 158, 158);
    private static final int RANGE_COLOR = Color.rgb(76, 175, 80);
    private static final int THUMB_COLOR = Color.WHITE;
    private static final int THUMB_PRESSED_COLOR = Color.rgb(255, 152, 0);

    /**
     * The boxed bounds as given; the runtime class of the min bound decides which Number type
     * toValue returns.
     */
    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * Bounds as doubles, so every Number type shares one arithmetic.
     */
    private final double absoluteMin;
    private final double absoluteMax;
    /**
     * Selection as fractions of the span: 0 at the absolute min and 1 at the absolute max.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    /**
     * TRUE while the min thumb is dragged, FALSE for the max thumb, and null when neither is.
     */
    private Boolean pressedMinThumb;
    private boolean notifyWhileDragging;
    private boolean showThumbsText;
    private String minThumbText = "";
    private String maxThumbText = "";
    private int thumbTextColor = Color.WHITE;
    private float thumbTextSize;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes in dp are turned into pixels, e.g. density 2 gives a 24 px thumb radius and an 8
        // px line.
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        thumbTextSize = 14 * density;
        setFocusable(true);
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to [0, normalizedMax] so the min thumb never passes the max; the listener is not
        // called.
        normalizedMin = Math.max(0d, Math.min(normalize(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped to [normalizedMin, 1], so when both ends change, the order of the two setter
        // calls decides how they are clamped.
        normalizedMax = Math.min(1d, Math.max(normalize(value), normalizedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setMinThumbText(String text) {
        minThumbText = text;
    }

    public void setMaxThumbText(String text) {
        maxThumbText = text;
    }

    public void setShowThumbsText(boolean show) {
        showThumbsText = show;
    }

    public void setThumbTextColor(int color) {
        thumbTextColor = color;
    }

    public void setThumbTextSize(float size) {
        thumbTextSize = size;
    }

    private double normalize(T value) {
        // Maps a value to its fraction of the span, e.g. 25 in [0, 100] gives 0.25. An empty span
        // maps every value to 0, which avoids dividing by zero. Values outside the bounds give
        // fractions outside [0, 1], which the setters clamp.
        return absoluteMax == absoluteMin ? 0d : (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Inverse of normalize, with rounding for integral types, e.g. 0.255 of [0, 100] is 25.5,
        // returned as 26 for Integer.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(value));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) value);
        return (T) Double.valueOf(value);
    }

    private float toX(double normalized) {
        // The track starts and ends one thumb radius inside the padding, so a thumb at 0 or 1 is
        // drawn whole. With width 300, no padding and radius 24, fraction 0.5 maps to 24 + 0.5 *
        // 252 = 150.
        float left = getPaddingLeft() + thumbRadius;
        return (float) (left + normalized * (getWidth() - getPaddingRight() - thumbRadius - left));
    }

    private double toNormalized(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Inverse of toX, clamped to [0, 1]; a track with no room gives 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - left) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes all the space offered, or 200 px when unconstrained. Height fits the thumb,
        // plus room for the text when thumb text is shown.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (2 * thumbRadius + (showThumbsText ? thumbTextSize * 1.5f : 0)) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Thumbs sit on a line one radius above the bottom padding, which leaves the upper space
        // for their text.
        float centerY = getHeight() - getPaddingBottom() - thumbRadius;
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        // The grey full track is drawn first, then the selected span over it in green.
        canvas.drawRect(toX(0d), centerY - lineHeight / 2, toX(1d), centerY + lineHeight / 2, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        drawThumb(canvas, minX, centerY, Boolean.TRUE.equals(pressedMinThumb), minThumbText);
        // A thumb is drawn pressed only when its side matches pressedMinThumb; with null, neither
        // is.
        drawThumb(canvas, maxX, centerY, Boolean.FALSE.equals(pressedMinThumb), maxThumbText);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed, String text) {
        paint.setColor(pressed ? THUMB_PRESSED_COLOR : THUMB_COLOR);
        canvas.drawCircle(x, centerY, thumbRadius, paint);
        paint.setColor(RANGE_COLOR);
        canvas.drawCircle(x, centerY, thumbRadius / 3, paint);
        if (showThumbsText && text != null) {
            paint.setColor(thumbTextColor);
            paint.setTextSize(thumbTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is centred over the thumb, a third of the text size above the thumb's top.
            canvas.drawText(text, x, centerY - thumbRadius - thumbTextSize / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float minDistance = Math.abs(x - toX(normalizedMin));
                float maxDistance = Math.abs(x - toX(normalizedMax));
                // Touches farther than two radii from both thumbs are not taken, so the parent can
                // handle them.
                if (Math.min(minDistance, maxDistance) > 2 * thumbRadius) return false;
                // Where the thumbs overlap, the one that can still move towards the touch is taken.
                pressedMinThumb = minDistance < maxDistance || (minDistance == maxDistance && x < toX(normalizedMin));
                // Keeps a scrolling parent from taking the drag away.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag that did not start on a thumb is ignored.
                if (pressedMinThumb == null) return false;
                moveThumb(event.getX());
                if (notifyWhileDragging) notifyListener();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedMinThumb == null) return false;
                // The lift point is applied before the drag ends. The listener then always hears
                // the final range, even when notifyWhileDragging is off.
                moveThumb(event.getX());
                pressedMinThumb = null;
                setPressed(false);
                invalidate();
                notifyListener();
                return true;
        }
        return false;
    }

    private void moveThumb(float x) {
        double normalized = toNormalized(x);
        if (pressedMinThumb) {
            // Each thumb is stopped at the other one, keeping normalizedMin <= normalizedMax.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            // Fractions are turned back into T here, so the listener gets rounded values for
            // integral types.
            listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
        }
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
