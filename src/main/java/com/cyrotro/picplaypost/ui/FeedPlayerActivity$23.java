/*
 * When the video ends, it shows the play icon again (0 is View.VISIBLE) so a tap can restart it.
 */
package com.cyrotro.picplaypost.ui;

import android.media.MediaPlayer;

class FeedPlayerActivity$23 implements MediaPlayer.OnCompletionListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$23(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.activity.videoControllerIcon.setVisibility(0);
    }
}
