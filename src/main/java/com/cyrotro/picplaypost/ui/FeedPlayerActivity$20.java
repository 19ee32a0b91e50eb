/*
 * Success handler for opening the Instagram profile; it clears shareSubscription and logs the
 * step.
 */
package com.cyrotro.picplaypost.ui;

import com.cyrotro.picplaypost.manager.share.Share;

import rx.functions.Action1;

import timber.log.Timber;

class FeedPlayerActivity$20 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$20(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onShareEvent((Share.Event)result);
    }

    public void onShareEvent(Share.Event event) {
        this.activity.shareSubscription = null;
        Timber.i(this.activity.logTag, "Going to instagram profile");
    }
}
