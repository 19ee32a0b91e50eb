/*
 * Success handler for a share started from the share menu; it clears shareSubscription so the next
 * share starts fresh.
 */
package com.cyrotro.picplaypost.ui;

import com.cyrotro.picplaypost.manager.share.Share;

import rx.functions.Action1;

class FeedPlayerActivity$13$1 implements Action1 {
    final FeedPlayerActivity$13 clickListener;

    FeedPlayerActivity$13$1(FeedPlayerActivity$13 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void call(Object result) {
        this.onShareEvent((Share.Event)result);
    }

    public void onShareEvent(Share.Event event) {
        this.clickListener.activity.shareSubscription = null;
    }
}
