package com.cyrotro.picplaypost.ui.adapters;

/**
 * Receives the holder of the tapped row; its video id identifies the result.
 */
public interface YouTubeSearchAdapter$ItemClicked {
    void onItemClick(YouTubeSearchAdapter$Holder holder);
}
