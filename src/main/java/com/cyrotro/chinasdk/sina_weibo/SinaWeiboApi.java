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
        // Counts as expired only when a token is stored, an expiry was saved (a value above zero)
        // and the current epoch millis have reached it; a missing token or a zero expiry both
        // yield false.
        if (!accessToken.isEmpty() && expiresIn > 0 && expiresIn <= currentTimeMillis) {
            accessTokenExpired = true;
        }
        return accessTokenExpired;
    }
}
