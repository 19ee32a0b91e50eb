/*
 * Share option whose link, video and image methods all return an Observable that completes at once
 * without emitting any event.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;

public class Other extends Share{


    public Other(Activity activity) {
        // Passes the name "Other" and the flags true and false to Share.
        super(activity, "Other", true, false);
    }

    @Override
    public Observable<Event> shareLink(String link, String message, boolean addMixCordChannel) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareVideo(String videoFilePath) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareImage(String imageFilePath) {
        return Observable.empty();
    }
}
