/*
 * Asks ConnectivityManager for the active network: isConnected, using the Context kept at
 * construction, reports whether one is connected, and the static isMobileConnection also requires
 * that network to be of the mobile type.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, and whether it is a mobile one.
 */
public class InternetStatus {

    private Context context;

    public InternetStatus(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; both checks read that as not connected.
        return manager.getActiveNetworkInfo();
    }
}
