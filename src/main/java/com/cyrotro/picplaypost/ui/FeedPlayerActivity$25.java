/*
 * Posted by trackShare; it sends an "ExplorerFeed-Share" analytics event with the share name as
 * action and the media URL as label.
 */
package com.cyrotro.picplaypost.ui;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

class FeedPlayerActivity$25 implements Runnable {
    final String name;
    final String url;
    final FeedPlayerActivity activity;

    FeedPlayerActivity$25(FeedPlayerActivity activity, String name, String url) {
        this.activity = activity;
        this.name = name;
        this.url = url;
    }

    @Override
    public void run() {
        MapBuilder eventBuilder = MapBuilder.createEvent("ExplorerFeed-Share", this.name, this.url, null);
        EasyTracker.getInstance(this.activity.selfActivity).send(eventBuilder.build());
    }
}
