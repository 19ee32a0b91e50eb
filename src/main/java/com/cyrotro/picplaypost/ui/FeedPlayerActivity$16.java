/*
 * Result handler for an unlike request. It treats status 200 as success and then shows the unliked
 * state.
 */
package com.cyrotro.picplaypost.ui;

import co.mixcord.picplaypost.china.R;

import rx.functions.Action1;

class FeedPlayerActivity$16 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$16(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onUnlikeResult((Integer)result);
    }

    public void onUnlikeResult(Integer integer) {
        String likeCountString = this.activity.likeCountText.getText().toString();
        if(integer.intValue() == 200) {
            int likeCount = Integer.parseInt(likeCountString);
            // The count goes down by one but never below zero, e.g. "5" becomes "4" and "1"
            // becomes "0". The flag is cleared so the next tap likes again, and the group gets the
            // plain style.
            if(likeCount > 1) {
                --likeCount;
            } else {
                likeCount = 0;
            }

            this.activity.likeCountText.setText(String.valueOf(likeCount));
            this.activity.likeFeedGroup.setBackgroundResource(R.color.transparent);
            this.activity.instagramLikers.doILikeThisPost = false;
            this.activity.heartIcon.setSelected(false);
            this.activity.likeText.setTextColor(this.activity.selfActivity.getResources().getColor(android.R.color.black));
            this.activity.likeCountText.setTextColor(this.activity.selfActivity.getResources().getColor(android.R.color.black));
        }

    }
}
