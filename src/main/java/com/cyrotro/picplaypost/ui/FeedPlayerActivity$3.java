/*
 * Stores the logged-in user's profile and saves "username id" under INSTAGRAM_SELF_PROFILE. It
 * then tries the likers and follow requests, which go ahead only once the post profile is also
 * set.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotro.instagramsdk.model.self.SelfProfile;

import rx.functions.Action1;

class FeedPlayerActivity$3 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$3(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onSelfProfile((SelfProfile)result);
    }

    public void onSelfProfile(SelfProfile selfProfile) {
        this.activity.selfProfile = selfProfile;
        String userProfile = this.activity.selfProfile.getData().getUsername() + " " + selfProfile.getData().getId();
        SharedPreferences pref = this.activity.selfActivity.getApplicationContext().getSharedPreferences("PREFERENCE_INSTAGRAM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("INSTAGRAM_SELF_PROFILE", userProfile);
        editor.commit();
        this.activity.fetchLikers();
        this.activity.checkFollowStatus();
    }
}
