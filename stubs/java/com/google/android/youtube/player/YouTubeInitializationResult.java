package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the only outcome here
 * is that the player service (the YouTube app) is missing.
 */
public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
