package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter kit's TwitterSession. Sign-in is not rebuilt, so none is ever created.
 */
public class TwitterSession {

    private final long userId;

    TwitterSession(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
