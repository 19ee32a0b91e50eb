/*
 * Stores the shown post's profile, then tries the likers and follow requests, which go ahead only
 * once the self profile is also set.
 */
package com.cyrotro.picplaypost.ui;

import com.cyrotro.instagramsdk.InstagramApi;

import rx.functions.Action1;

class FeedPlayerActivity$5 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$5(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onProfile((InstagramApi.InstagramProfile)result);
    }

    public void onProfile(InstagramApi.InstagramProfile profile) {
        this.activity.instagramProfile = profile;
        this.activity.fetchLikers();
        this.activity.checkFollowStatus();
    }
}
