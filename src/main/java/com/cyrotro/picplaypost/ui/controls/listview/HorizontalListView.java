/*
 * Horizontal AdapterView that keeps its own scroll state as firstPosition, the adapter index of
 * the left-most child, and firstLeft, that child's left edge. Drags and flings from a
 * GestureDetector change firstLeft through scrollByPixels. fillAndPlace, also run on each layout,
 * then drops children that have left the view, pulls in new ones from the adapter and lays them
 * out side by side. Removed children go into a queue and are offered back as convert views. Any
 * change to the data resets the row to the first item.
 */
package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its adapter's views out in a row and scrolls them sideways by drag and fling.
 * Only the views that show are attached; views that scroll out are handed back to the adapter as
 * convert views. A tap on an item reaches the item click listener; the horizontal list listener
 * hears when another item becomes the left-most one.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter index of the first attached child.
     */
    private int firstPosition;
    /** Left edge of the first attached child, in view pixels (zero or negative). */
    private int firstLeft;
    /**
     * Last position sent to the listener, so it hears each change only once.
     */
    private int reportedPosition;
    private IHorizontalListListener horizontalListListener;
    /**
     * Children removed by scrolling, reused as convert views in obtain; the queue is cleared on an
     * adapter change so views are not handed from one adapter to another.
     */
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Scroller position at the previous fling step, so each step moves by the difference.
     */
    private int lastFlingX;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any change restarts at item 0; children are removed and rebuilt on the next layout.
            resetItems();
        }

        @Override
        public void onInvalidated() {
            resetItems();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                // Scroller x grows with rightward velocity while the row must move the other way,
                // hence lastFlingX - x; e.g. x going from 0 to 40 scrolls by -40, which shows
                // earlier items.
                if (!scrollByPixels(lastFlingX - x)) {
                    // Reaching an end stops the fling instead of letting it run out.
                    scroller.forceFinished(true);
                }
                lastFlingX = x;
                // Reposts itself on the view's queue until the scroller finishes.
                post(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch halts a running fling.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a drag starts, the parent, such as a vertical list around the row, may not
                // take the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, which shows later items.
                scrollByPixels((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                // The fling starts at 0 with no bounds; scrollByPixels enforces the ends in
                // flingStep.
                scroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Finds the attached child under the tap by x alone; its child index plus
                // firstPosition gives the adapter position.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setHorizontalListListener(IHorizontalListListener listener) {
        horizontalListListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter's observer is removed so that its changes no longer reset this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        recycled.clear();
        resetItems();
    }

    private void resetItems() {
        firstPosition = 0;
        firstLeft = 0;
        reportedPosition = 0;
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept: this returns null and setSelection does nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children keep taps; the touch is taken from them only on a move that the detector
        // handled as a drag.
        return gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fillAndPlace();
    }

    /**
     * Moves the row by dx pixels (positive shows later items); false when an end stopped it.
     */
    boolean scrollByPixels(int dx) {
        // There is nothing to scroll before the first layout has attached children.
        if (adapter == null || getChildCount() == 0) return false;
        int oldLeft = firstLeft;
        int oldPosition = firstPosition;
        firstLeft -= dx;
        fillAndPlace();
        // Unchanged state means an end held the row in place, e.g. dragging past the first item
        // sets firstLeft back to 0.
        return firstLeft != oldLeft || firstPosition != oldPosition;
    }

    private void fillAndPlace() {
        // Nothing can be laid out before the view has a width; onLayout calls this again once it
        // has one.
        if (adapter == null || getWidth() == 0) return;
        int count = adapter.getCount();
        while (true) {
            // Drop the children that left the view on the left.
            while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
                firstLeft += getChildAt(0).getMeasuredWidth();
                recycle(0);
                firstPosition++;
            }
            // Bring in the ones that enter on the left; the first item stops at the left edge.
            while (firstLeft > 0 && firstPosition > 0) {
                firstPosition--;
                // The new child is inserted at index 0 and placed its width to the left, e.g.
                // firstLeft 30 with a 100 px item becomes -70.
                firstLeft -= obtain(firstPosition, 0).getMeasuredWidth();
            }
            // Over-scroll past item 0 is cancelled.
            if (firstPosition == 0 && firstLeft > 0) firstLeft = 0;
            // Fill to the right edge.
            int right = firstLeft;
            for (int i = 0; i < getChildCount(); i++) right += getChildAt(i).getMeasuredWidth();
            // Appends children until the right edge is covered or the adapter runs out.
            while (right < getWidth() && firstPosition + getChildCount() < count) {
                right += obtain(firstPosition + getChildCount(), -1).getMeasuredWidth();
            }
            // The last item stops at the right edge, unless all items fit.
            if (right < getWidth() && (firstPosition > 0 || firstLeft < 0)) {
                firstLeft += getWidth() - right;
                continue;
            }
            break;
        }
        // Children are placed back to back at their measured widths, with their tops at 0.
        int x = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Trailing children that now start past the right edge go back into the queue.
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            recycle(getChildCount() - 1);
        }
        // The listener hears only changes of the left-most item.
        if (firstPosition != reportedPosition) {
            reportedPosition = firstPosition;
            if (horizontalListListener != null) {
                horizontalListListener.onPositionChanged(firstPosition);
            }
        }
        invalidate();
    }

    private View obtain(int position, int index) {
        // A recycled view, or null when the queue is empty, is given to the adapter as the convert
        // view.
        View child = adapter.getView(position, recycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Views without params fill the height and take their own width.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Index 0 puts the child first; -1 appends it.
        addViewInLayout(child, index, params, true);
        // Fixed sizes are measured exactly. A width that is not fixed is measured unbounded, and a
        // height that is not fixed is measured at most the view's height.
        int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private void recycle(int index) {
        recycled.offer(getChildAt(index));
        removeViewInLayout(getChildAt(index));
    }
}
