/*
 * Error handler for the likers request; it only logs, so the like group keeps its current look.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$12 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$12(FeedPlayerActivity activity) {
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
