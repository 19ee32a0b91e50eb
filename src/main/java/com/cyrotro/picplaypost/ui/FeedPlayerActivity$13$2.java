/*
 * Error handler for a share started from the share menu; it logs the failure and clears
 * shareSubscription.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$13$2 implements Action1 {
    final FeedPlayerActivity$13 clickListener;

    FeedPlayerActivity$13$2(FeedPlayerActivity$13 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        Timber.i(throwable, "Failed button configuration");
        this.clickListener.activity.shareSubscription = null;
    }
}
