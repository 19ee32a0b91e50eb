/*
 * Applies a likers result from fetchLikers: it copies the like flag and count into the activity's
 * instagramLikers and restyles the like group to match.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.instagramsdk.InstagramApi;

import rx.functions.Action1;

class FeedPlayerActivity$11 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$11(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onLikers((InstagramApi.InstagramLikers)result);
    }

    public void onLikers(InstagramApi.InstagramLikers instagramLikers) {
        this.activity.instagramLikers.doILikeThisPost = instagramLikers.doILikeThisPost;
        this.activity.instagramLikers.countOfLikersToThisPost = instagramLikers.countOfLikersToThisPost;
        // With at least one like, the count is shown, e.g. 3 shows "3". The highlighted style is
        // applied only if this user is one of the likers.
        if(this.activity.instagramLikers.countOfLikersToThisPost.intValue() > 0) {
            this.activity.likeCountText.setVisibility(View.VISIBLE);
            this.activity.likeCountText.setText(String.valueOf(this.activity.instagramLikers.countOfLikersToThisPost));
            if(this.activity.instagramLikers.doILikeThisPost) {
                this.activity.likeFeedGroup.setBackgroundResource(android.R.color.holo_blue_dark);
                this.activity.heartIcon.setSelected(true);
                this.activity.likeText.setTextColor(this.activity.selfActivity.getResources().getColor(R.color.white));
                this.activity.likeCountText.setTextColor(this.activity.selfActivity.getResources().getColor(R.color.white));
            }
        } else {
            // With zero likes the count is hidden and emptied. $14 reads that empty text as zero.
            // The group gets the plain, unliked style.
            this.activity.likeCountText.setVisibility(View.GONE);
            this.activity.likeCountText.setText("");
            this.activity.likeFeedGroup.setBackgroundResource(R.color.transparent);
            this.activity.heartIcon.setSelected(false);
            this.activity.likeText.setTextColor(this.activity.selfActivity.getResources().getColor(android.R.color.black));
            this.activity.likeCountText.setTextColor(this.activity.selfActivity.getResources().getColor(android.R.color.black));
        }

    }
}
