/*
 * Adds YouTube as an intent-based share target through ExternalIntentShare; it declines images,
 * and a link share completes without emitting any event.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;

public class YoutubeShare extends ExternalIntentShare {

    public YoutubeShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_YOUTUBE,
                "YouTube", intentSharingManager);
    }

    @Override public boolean canHandleImage() {
        return false;
    }

    @Override public Observable<Event> shareLink(String link, String title, boolean isVideo) {
        return Observable.empty();
    }
}
