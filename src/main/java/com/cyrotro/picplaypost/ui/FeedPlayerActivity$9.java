/*
 * Result handler for checkFollowStatus. It sets the follow label to Following or Follow, stores
 * the state used by the next follow tap and shows the label. Once shown, the profile group follows
 * or unfollows instead of opening the profile.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import co.mixcord.picplaypost.china.R;

import rx.functions.Action1;

class FeedPlayerActivity$9 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$9(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onFollowChanged((Boolean)result);
    }

    public void onFollowChanged(Boolean followStatus) {
        if(followStatus.booleanValue()) {
            this.activity.followText.setText(this.activity.getResources().getString(R.string.label_following));
            this.activity.followText.setSelected(true);
        } else {
            this.activity.followText.setText(this.activity.getResources().getString(R.string.label_follow));
            this.activity.followText.setSelected(false);
        }

        this.activity.instagramProfile.doIFollowThisPost = followStatus.booleanValue();
        this.activity.followText.setVisibility(View.VISIBLE);
    }
}
