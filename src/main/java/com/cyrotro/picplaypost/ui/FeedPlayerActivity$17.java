/*
 * Error handler for the unlike request; it only logs, so the like state is unchanged.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$17 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$17(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        Timber.i(throwable, "Exception @iUnLikeThis");
    }
}
