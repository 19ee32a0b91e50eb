package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (not served by any registry): nothing is reported, lines and exceptions
 * go to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "non-fatal", t);
    }
}
