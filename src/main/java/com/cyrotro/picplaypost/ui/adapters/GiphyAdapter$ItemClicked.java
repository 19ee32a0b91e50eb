package com.cyrotro.picplaypost.ui.adapters;

import android.view.View;

/**
 * onPlayClick comes from either row button, onDetailClick from the row itself.
 */
public interface GiphyAdapter$ItemClicked {
    void    onPlayClick(View v);
    void    onDetailClick(View v);
}
