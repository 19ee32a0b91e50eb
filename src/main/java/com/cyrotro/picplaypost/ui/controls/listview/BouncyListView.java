/*
 * ListView that allows over-scroll in every case and replaces the framework's vertical over-scroll
 * limit with 100 dp in pixels, so the list can be pulled past either end by that much. Each scroll
 * change is forwarded to an optional listener after the base class has handled it.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List that can be pulled past its top or bottom by up to mMaxYOverscrollDistance and reports each
 * change of its scroll position; a pull past the top gives a negative t.
 */
public class BouncyListView extends ListView {

    private static final int MAX_Y_OVERSCROLL_DP = 100;

    /**
     * Vertical over-scroll limit in pixels, fixed in init and passed on every overScrollBy call.
     */
    private int mMaxYOverscrollDistance;
    private ScrollViewListener scrollViewListener;

    public interface ScrollViewListener {
        void onScrollChanged(ListView view, int l, int t, int oldl, int oldt);
    }

    public BouncyListView(Context context) {
        super(context);
        init(context);
    }

    public BouncyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BouncyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 100 dp in pixels, truncated by the cast, e.g. density 3 gives 300 px and density 1.5
        // gives 150 px.
        mMaxYOverscrollDistance = (int) (MAX_Y_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        // Without ALWAYS, lists whose content fits on screen would not over-scroll.
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public int getmMaxYOverscrollDistance() {
        return mMaxYOverscrollDistance;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced; the horizontal values pass through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                mMaxYOverscrollDistance, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            // Called after the base class has updated, so the listener sees the new position.
            scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
