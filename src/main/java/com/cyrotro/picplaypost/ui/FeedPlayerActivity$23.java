/*
 * When the video ends, it shows the play icon again so a tap can restart it.
 */
package com.cyrotro.picplaypost.ui;

import android.media.MediaPlayer;
import android.view.View;

class FeedPlayerActivity$23 implements MediaPlayer.OnCompletionListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$23(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.activity.videoControllerIcon.setVisibility(View.VISIBLE);
    }
}
