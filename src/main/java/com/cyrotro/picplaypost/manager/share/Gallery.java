/*
 * Saves media to the device gallery by asking MediaScanner to scan a file that is already written,
 * then shows a short toast and emits SHARED. Video and image shares take the same path. Links
 * cannot be saved, so shareLink completes empty.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.utils.MediaScanner;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Gallery extends Share {

    public Gallery(Activity activity) {
        this(activity, false);
    }

    public Gallery(Activity activity, boolean selected) {
        super(activity, "Gallery", selected, false);
    }

    public Observable<Event> shareLink(String link, String caption, boolean isVideo) {
        return Observable.empty();
    }

    public Observable<Event> shareVideo(String filePath) {
        return share(filePath);
    }

    public Observable<Event> shareImage(final String filePath) {
        return share(filePath);
    }

    private Observable<Event> share(final String filePath) {
        // The work is deferred until subscription, so each subscription scans the path again and
        // shows another toast.
        Observable<Event> observable = Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                new MediaScanner(activity).scanPath(filePath);
                Toast.makeText(activity, activity.getString(R.string.gallery_saved), Toast.LENGTH_SHORT).show();
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        });
        // A toast needs a Looper thread, so the scan and the toast run on the Android main thread.
        return observable.subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean saveToGallery() {
        return true;
    }

}
