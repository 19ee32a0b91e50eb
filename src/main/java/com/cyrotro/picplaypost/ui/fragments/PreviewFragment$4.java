package com.cyrotro.picplaypost.ui.fragments;

import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;

/**
 * Renderer events come off the UI thread, so each hops to it via runOnUiThread.
 */
class PreviewFragment$4 implements IVideoRendererListener {
    final PreviewFragment fragment;

    PreviewFragment$4(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(long progress) {
        fragment.currentTimeMs = progress;
        fragment.getActivity().runOnUiThread(fragment.progressUpdater);
    }
    
    @Override
    public void onFirstFrameDrawn() {
        fragment.getActivity().runOnUiThread(fragment.firstFrameRunnable);
    }
}
