/*
 * Result handler for a follow or unfollow tap. It sets the label to Following or Follow, and marks
 * it selected when following.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import co.mixcord.picplaypost.china.R;

import rx.functions.Action1;

class FeedPlayerActivity$18 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$18(FeedPlayerActivity activity) {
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
        // Storing the new state makes the next tap in onClick send the opposite action. The label
        // is then shown.
        this.activity.instagramProfile.doIFollowThisPost = followStatus.booleanValue();
        this.activity.followText.setVisibility(View.VISIBLE);
    }
}
