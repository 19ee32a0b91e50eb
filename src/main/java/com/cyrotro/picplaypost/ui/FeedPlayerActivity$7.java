/*
 * Handles the Intent from authenticateUser. With a TOKEN extra, it saves the token and starts both
 * profile requests. With a LOGIN_URL extra, it launches that Intent with request code 101, and
 * onActivityResult receives the result.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import rx.functions.Action1;

class FeedPlayerActivity$7 implements Action1 {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$7(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object result) {
        this.onLoginResult((Intent)result);
    }

    public void onLoginResult(Intent intent) {
        // Any non-null token is saved and starts both requests; fetchSelfProfile itself skips the
        // DIDNOTLOGIN marker. An Intent with neither extra does nothing.
        if(intent.hasExtra("TOKEN")) {
            this.activity.instagramToken = intent.getStringExtra("TOKEN");
            if(this.activity.instagramToken != null && this.activity.instagramToken.length() >= 0) {
                SharedPreferences pref = this.activity.selfActivity.getApplicationContext().getSharedPreferences("PREFERENCE_INSTAGRAM", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("INSTAGRAM_TOKEN", this.activity.instagramToken);
                editor.commit();
                this.activity.fetchPostProfile();
                this.activity.fetchSelfProfile();
            }
        } else if(intent.hasExtra("LOGIN_URL")) {
            this.activity.selfActivity.startActivityForResult(intent, 101);
        }

    }
}
