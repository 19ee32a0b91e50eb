/*
 * Runs on the UI thread after a login failure; it hides the like group and shows
 * the login-failed toast.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import co.mixcord.picplaypost.china.R;

class FeedPlayerActivity$8$1 implements Runnable {
    final FeedPlayerActivity$8 errorHandler;

    FeedPlayerActivity$8$1(FeedPlayerActivity$8 errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        this.errorHandler.activity.likeFeedGroup.setVisibility(View.GONE);
        FeedPlayerActivity.callShowToast(this.errorHandler.activity, this.errorHandler.activity.selfActivity.getResources().getString(R.string.toast_failed_instagram_login));
    }
}
