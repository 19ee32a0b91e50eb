/*
 * Error handler for a follow or unfollow tap; it only logs, so the label and stored state stay as
 * they were.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$19 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$19(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        Timber.i(throwable, "Exception @doFollowingForThisPost");
    }
}
