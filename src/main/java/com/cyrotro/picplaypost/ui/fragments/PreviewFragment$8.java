package com.cyrotro.picplaypost.ui.fragments;

import android.view.View;

import co.mixcord.picplaypost.china.R;

/**
 * Hides the controls after the PLAYING delay, leaving the pause icon set for the next time they
 * are shown.
 */
class PreviewFragment$8 implements Runnable {
    final PreviewFragment fragment;

    PreviewFragment$8(PreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        fragment.playButton.setImageResource(R.drawable.ic_pause);

        fragment.playButton.setVisibility(View.GONE);
        fragment.progressContainer.setVisibility(View.GONE);
    }
}
