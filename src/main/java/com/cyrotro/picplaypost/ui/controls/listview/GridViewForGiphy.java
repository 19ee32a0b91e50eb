package com.cyrotro.picplaypost.ui.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of square media cells used by the Giphy picker (activity_giphy) and the explorer feed
 * (activity_feed); its callers use only the GridView members.
 */
public class GridViewForGiphy extends GridView {

    public GridViewForGiphy(Context context) {
        super(context);
    }

    public GridViewForGiphy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewForGiphy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
