package com.cyrotro.picplaypost.ui.fragments;

import android.view.View;

import co.mixcord.picplaypost.china.R;

/**
 * Two-step hide for JUST_STARTED: the first run shows the pause icon and reschedules itself 3 s
 * later, the second hides the controls.
 */
class PreviewFragment$7 implements Runnable {
    final PreviewFragment fragment;

    PreviewFragment$7(PreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        // The tag must be a Boolean set beforehand, as updatePlayState does.
        boolean tag = (Boolean) fragment.playButton.getTag();
        if (!tag) {
            fragment.playButton.setImageResource(R.drawable.ic_pause);

            fragment.playButton.setTag(true);
            fragment.playButton.postDelayed(this, 3000);
        } else {
            fragment.playButton.setImageResource(R.drawable.ic_play);

            fragment.playButton.setVisibility(View.GONE);
            fragment.progressContainer.setVisibility(View.GONE);
        }
    }
}
