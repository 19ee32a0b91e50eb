/*
 * Error handler for opening the Instagram profile; it clears shareSubscription and logs the
 * failure.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$21 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$21(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        this.activity.shareSubscription = null;
        Timber.i(throwable, "Failed button click");
    }
}
