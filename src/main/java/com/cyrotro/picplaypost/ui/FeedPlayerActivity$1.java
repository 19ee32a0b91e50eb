/*
 * Deferred setup posted from initViews: share menu, profile icon, frame preview, then video or
 * image. For Instagram items it also loads the stored token and decides whether to log in. The
 * steps share one try block, so an exception stops the rest and is only logged.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import timber.log.Timber;

class FeedPlayerActivity$1 implements Runnable {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$1(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
// share function
            activity.createShareMenu();

// profile icon
            Bitmap profileImage = this.activity.intent.getParcelableExtra("PROFILE_ICON");
            this.activity.profileIcon.setImageBitmap(profileImage);
            this.activity.profileIcon.invalidate();

// Media
            String mediaType = this.activity.intent.getStringExtra("MEDIA_TYPE");
            // MEDIA_TYPE must be present; any value other than VIDEO is shown as an image.
            boolean isVideo = mediaType.contentEquals("VIDEO");

// FRAME
            int frameIndex = this.activity.intent.getIntExtra("FRAME_IDX", -1);
            FeedPlayerActivity.callCreateFrameView(this.activity, frameIndex);

            if(isVideo) {
                this.activity.playVideo();
            } else {
                this.activity.showImage();
            }

// ig group
            if(this.activity.socialType == FeedPlayerActivity.SOCIAL_TYPE_INSTAGRAM.intValue()) {
                SharedPreferences pref = this.activity.selfActivity.getApplicationContext().getSharedPreferences("PREFERENCE_INSTAGRAM", Context.MODE_PRIVATE);
                // Reads the token that onActivityResult or $7 saved, or an empty string if none
                // was saved.
                this.activity.instagramToken = pref.getString("INSTAGRAM_TOKEN", "");
                boolean authenticateInstagram = true;
                // Only the stored DIDNOTLOGIN marker skips login. An empty token and a real token
                // both call authenticateUser, whose result handler $7 then decides what to do.
                if(this.activity.instagramToken != null && this.activity.instagramToken.length() >= 1) {
                    if(this.activity.instagramToken.contentEquals("DIDNOTLOGIN")) {
                        authenticateInstagram = false;
                    }
                }
                if(authenticateInstagram) {
                    this.activity.authenticateUser();
                }
            }
        } catch(Exception e) {
            Timber.i(e, "Exception ");
        }

    }
}
