/*
 * Result handler for a like request. It treats status 200 as success and then shows the liked
 * state.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import co.mixcord.picplaypost.china.R;

import rx.functions.Action1;

class FeedPlayerActivity$14 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$14(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onLikeResult((Integer)result);
    }

    public void onLikeResult(Integer integer) {
        String likeCountString = this.activity.likeCountText.getText().toString();
        // Any other status leaves the count and style unchanged. On 200 the shown count goes up by
        // one, e.g. "4" becomes "5", and is shown, the flag is set so the next tap unlikes, and the
        // group gets the highlighted style.
        if(integer.intValue() == 200) {
            // the count text is empty while the post has no likes
            int likeCount = likeCountString.length() > 0 ? Integer.parseInt(likeCountString) : 0;
            this.activity.likeCountText.setText(String.valueOf(likeCount + 1));
            this.activity.likeCountText.setVisibility(View.VISIBLE);
            this.activity.likeFeedGroup.setBackgroundResource(android.R.color.holo_blue_dark);
            this.activity.instagramLikers.doILikeThisPost = true;
            this.activity.heartIcon.setSelected(true);
            this.activity.likeText.setTextColor(this.activity.selfActivity.getResources().getColor(R.color.white));
            this.activity.likeCountText.setTextColor(this.activity.selfActivity.getResources().getColor(R.color.white));
        }

    }
}
