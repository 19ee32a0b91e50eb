package com.cyrotro.picplaypost.ui.fragments;

import android.graphics.PixelFormat;

import timber.log.Timber;

/**
 * Handles the first drawn frame: closes the dialog, notifies the host once and starts playback.
 */
class PreviewFragment$6 implements Runnable {
    final PreviewFragment fragment;

    PreviewFragment$6(PreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        Timber.i("First frame drawn");
        if (fragment.renderingDialog != null && fragment.renderingDialog.isShowing()) {
            fragment.renderingDialog.cancel();
        }
        if (fragment.callbacks != null && !fragment.previewStartedNotified) {
            // The pixel format is only set on the first notification.
            fragment.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            fragment.previewStartedNotified = true;
            fragment.callbacks.onPreviewStarted();
        }
        fragment.updatePlayState(PreviewFragment$PlayState.JUST_STARTED);
        fragment.isPlaying = true;
        // Playback begins automatically on the first frame, not on user action.
        fragment.outputRenderer.videoRenderer.startPlayback();
    }
}
