package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's SessionManager: sign-in is not rebuilt, so no session is ever
 * active.
 */
public class SessionManager<T> {

    public T getActiveSession() {
        return null;
    }
}
