/*
 * Error handler for authenticateUser; it logs the error and posts FeedPlayerActivity$8$1 to the UI
 * thread to hide the like controls.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$8 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$8(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object error) {
        this.onError((Throwable)error);
    }

    public void onError(Throwable throwable) {
        Timber.i(throwable, "Exception @authenticateInstagram");
        this.activity.runOnUiThread(new FeedPlayerActivity$8$1(this));
    }
}
