package com.cyrotro.chinasdk.renren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

/**
 * Posts to RenRen through the RenRen app: each call hands an ACTION_SEND to the app's package and
 * emits what was sent once the app has been started.
 */
public class RenRenSDKApi {
    public static final String PACKAGE_NAME = "com.renren.xiaonei.android";

    private final Context context;

    public RenRenSDKApi(Context context) {
        this.context = context;
    }

    /**
     * Sends the photo with its caption; emits the photo's uri.
     */
    public Observable<String> sharePhoto(final Activity activity, final File photo, final String caption) {
        Uri uri = photoUri(photo);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, caption);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send(activity, intent, uri.toString());
    }

    /**
     * Sends the link of a video page with its caption; the app makes the preview from the page, so
     * the thumbnail is not sent. Emits the link.
     */
    public Observable<String> shareVideoLink(final Activity activity, final String url, final String thumbnailUrl,
                                             final String caption) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, caption + " " + url);
        intent.putExtra(Intent.EXTRA_SUBJECT, caption);
        return send(activity, intent, url);
    }

    private Observable<String> send(final Activity activity, final Intent intent, final String sent) {
        intent.setPackage(PACKAGE_NAME);
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    activity.startActivity(intent);
                    subscriber.onNext(sent);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The MediaStore uri of a rendered photo, or its file uri when the MediaStore does not hold it.
     */
    final Uri photoUri(File photo) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{photo.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Uri.fromFile(photo);
    }
}
