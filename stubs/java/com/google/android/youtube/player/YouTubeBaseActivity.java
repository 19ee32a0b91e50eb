package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the API is not served by any
 * registry; its player lives in the YouTube app, a host that is not rebuilt here).
 */
public class YouTubeBaseActivity extends Activity {
}
