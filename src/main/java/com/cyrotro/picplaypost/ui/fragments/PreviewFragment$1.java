package com.cyrotro.picplaypost.ui.fragments;

/**
 * Do-nothing callbacks used after detach so calls need no null checks.
 */
class PreviewFragment$1 implements PreviewFragment$Callbacks {
    final PreviewFragment fragment;

    PreviewFragment$1(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPreviewStarted() {}

    @Override
    public void onPlaybackFinished() {}
}
