/*
 * Debounced click listener for the media container that pauses or resumes playback through
 * togglePlayback.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class FeedPlayerActivity$$ViewInjector$3 extends DebouncingOnClickListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$$ViewInjector$3(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.togglePlayback();
    }
}
