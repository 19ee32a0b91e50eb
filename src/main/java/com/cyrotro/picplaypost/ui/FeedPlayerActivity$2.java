/*
 * Posted from initViews; it sends an "ExplorerFeed" / "Watch" analytics event labelled with the
 * URL_MEDIA extra. Any exception is only logged.
 */
package com.cyrotro.picplaypost.ui;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import timber.log.Timber;

class FeedPlayerActivity$2 implements Runnable {
    final FeedPlayerActivity activity;

    FeedPlayerActivity$2(FeedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            MapBuilder eventBuilder = MapBuilder.createEvent("ExplorerFeed", "Watch", this.activity.intent.getStringExtra("URL_MEDIA"), null);
            EasyTracker.getInstance(this.activity.selfActivity).send(eventBuilder.build());
        } catch (Exception e) {
            Timber.i(e, "Exception");
        }

    }
}
