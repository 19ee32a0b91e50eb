package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for the Twitter kit's Twitter entry point (the kit is not served by any registry).
 * Sign-in is not rebuilt: there is never an active session.
 */
public class Twitter {

    private static final SessionManager<TwitterSession> SESSION_MANAGER = new SessionManager<TwitterSession>();

    public static SessionManager<TwitterSession> getSessionManager() {
        return SESSION_MANAGER;
    }

    public static void logOut() {
    }
}
