/*
 * Error handler for the self-profile request; it logs the error, so likers and follow state are
 * never fetched.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$4 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$4(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable exception) {
        Timber.e(exception, "Execption @getSelf");
    }
}
