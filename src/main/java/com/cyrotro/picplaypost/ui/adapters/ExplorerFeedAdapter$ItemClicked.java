package com.cyrotro.picplaypost.ui.adapters;

/**
 * Receives the holder of the row the user tapped.
 */
public interface ExplorerFeedAdapter$ItemClicked {
    void onItemClick(ExplorerFeedAdapter$Holder holder);
}
