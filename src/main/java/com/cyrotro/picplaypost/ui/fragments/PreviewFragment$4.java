package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;

import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;

/**
 * Renderer events come off the UI thread, so each hops to it via runOnUiThread; events after
 * detach, with no activity left, are dropped.
 */
class PreviewFragment$4 implements IVideoRendererListener {
    final PreviewFragment fragment;

    PreviewFragment$4(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(long progress) {
        fragment.currentTimeMs = progress;
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(fragment.progressUpdater);
    }
    
    @Override
    public void onFirstFrameDrawn() {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(fragment.firstFrameRunnable);
    }
}
