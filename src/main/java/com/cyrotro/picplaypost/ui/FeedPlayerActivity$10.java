/*
 * Error handler for the follow-status check; it only logs, so the follow label stays hidden.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$10 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$10(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        Timber.i(throwable, "");
    }
}
