/*
 * Shares a file through the system chooser. It builds a send intent holding a file URI made
 * straight from the path, with no MediaStore lookup. The work runs on subscribe, and the stream
 * completes without emitting SHARED.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

/**
 * Shares media through the system share picker.
 */
public class PickerShare extends ExternalIntentShare {

    public PickerShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_SHARE_PICKER, "MixCord", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        return true;
    }

    @Override
    public Observable<Event> shareVideo(final String videoFilePath) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                // The chooser is started synchronously inside subscribe, and onCompleted is only
                // reached if starting it doesn't throw.
                share(videoFilePath, "video/*");
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Event> shareImage(final String imageFilePath) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                share(imageFilePath, "image/*");
                subscriber.onCompleted();
            }
        });
    }

    final void share(String filePath, String type) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

        activity.startActivity(Intent.createChooser(shareIntent, "Share Picker"));
    }
}
