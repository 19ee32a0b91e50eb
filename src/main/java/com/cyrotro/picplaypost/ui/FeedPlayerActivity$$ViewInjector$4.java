/*
 * Debounced click listener for the frame preview group that opens the frame editor through
 * openFrameEditor.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class FeedPlayerActivity$$ViewInjector$4 extends DebouncingOnClickListener {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$$ViewInjector$4(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.openFrameEditor();
    }
}
