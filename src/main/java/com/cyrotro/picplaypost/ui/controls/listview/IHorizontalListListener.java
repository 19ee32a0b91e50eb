package com.cyrotro.picplaypost.ui.controls.listview;

/**
 * Hears which adapter position is the left-most one shown by a HorizontalListView.
 */
public interface IHorizontalListListener {

    /**
     * Called when scrolling brings another item to the left edge.
     */
    void onPositionChanged(int position);
}
