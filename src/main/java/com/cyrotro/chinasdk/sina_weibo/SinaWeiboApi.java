package com.cyrotro.chinasdk.sina_weibo;

import android.content.Context;
import android.content.SharedPreferences;

public class SinaWeiboApi {
    private final String logTag = SinaWeiboApi.class.getSimpleName();
    public boolean isAccessTokenExpired(Context context){
        // The preference file name and the mode constant 32768 must match what AuthCodeActivity
        // writes, or the token saved there is never read here.
        SharedPreferences preferences = context.getSharedPreferences("com_sina_weibo_sdk_android", 32768);
        // Restore preferences
        String accessToken = preferences.getString("sina_weiboaccess_token", "");
        long currentTimeMillis = System.currentTimeMillis();
        long expiresIn = preferences.getLong("sina_weiboexpires_in",0);
        boolean accessTokenExpired =false;
        // Counts as expired when no token is stored or the current epoch millis have reached the
        // saved expiry (a missing expiry reads as 0), so a sign-in is needed in both cases.
        if (accessToken.isEmpty() || expiresIn <= currentTimeMillis) {
            accessTokenExpired = true;
        }
        return accessTokenExpired;
    }
}
