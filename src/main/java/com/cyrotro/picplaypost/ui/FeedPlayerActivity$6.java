/*
 * Error handler for the post-profile request; it only logs, and like and follow stay inactive.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$6 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$6(FeedPlayerActivity activity) {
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
