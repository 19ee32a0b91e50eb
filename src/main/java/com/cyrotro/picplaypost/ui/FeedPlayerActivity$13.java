/*
 * Click listener for one share-menu sub-button. It holds that button's Share and the media details
 * fixed when the menu was built. Each tap logs a share event and starts the share, and $13$1 or
 * $13$2 clear the subscription when it ends.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import com.cyrotro.picplaypost.manager.share.Share;

import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class FeedPlayerActivity$13 implements View.OnClickListener {
    final FeedPlayerActivity activity;
    final String mediaUrl;
    final Share share;
    final String repostText;
    final boolean isVideo;

    FeedPlayerActivity$13(FeedPlayerActivity activity, String mediaUrl, Share share, String repostText, boolean isVideo) {
        this.activity = activity;
        this.mediaUrl = mediaUrl;
        this.share = share;
        this.repostText = repostText;
        this.isVideo = isVideo;
    }

    @Override
    public void onClick(View view) {
        // Cancels a share still in progress, so only the latest tap's share stays active.
        if(this.activity.shareSubscription != null) {
            this.activity.shareSubscription.unsubscribe();
        }

        this.activity.trackShare(this.mediaUrl, this.share.getName());
        // The share runs on the IO scheduler, and results come back on the main thread bound to
        // the activity.
        this.activity.shareSubscription = AndroidObservable.bindActivity(this.activity, this.share.shareLink(this.mediaUrl, this.repostText, this.isVideo)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new FeedPlayerActivity$13$1(this), new FeedPlayerActivity$13$2(this));
    }
}
