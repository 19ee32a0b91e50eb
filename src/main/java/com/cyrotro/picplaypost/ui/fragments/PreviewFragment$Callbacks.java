package com.cyrotro.picplaypost.ui.fragments;

/**
 * A callback interface that all activities containing this fragment must
 * implement in order to recieve event calls.
 */
public interface PreviewFragment$Callbacks {
    /**
     * Called when the preview began
     */
    public void onPreviewStarted();

    /**
     * Called when video playback has finished
     */
    public void onPlaybackFinished();
}
