/*
 * Once the player has prepared, it hides the progress bar and starts playback.
 */
package com.cyrotro.picplaypost.ui;

import android.media.MediaPlayer;
import android.view.View;

class FeedPlayerActivity$22 implements MediaPlayer.OnPreparedListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$22(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.activity.mediaProgressBar.setVisibility(View.GONE);
        mp.start();
    }
}
