/*
 * Debounced click listener for the Instagram profile group that passes the tapped view to
 * FeedPlayerActivity.onClick.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class FeedPlayerActivity$$ViewInjector$6 extends DebouncingOnClickListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$$ViewInjector$6(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onClick(view);
    }
}
