/*
 * Hands a photo or video file, or a ready-made intent, to another app and reports the outcome as
 * an Rx Observable of Share.Event. When a target package is given, it is checked as installed when
 * the method is called, and the launch happens later, on subscribe. A file path is first turned
 * into a MediaStore content URI by looking up the file's row id, and that URI is attached as the
 * stream extra. A launch aimed at a named package only completes. A launch through the system
 * chooser emits SHARED and then completes.
 */
package com.cyrotro.picplaypost.manager.share;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import java.io.FileNotFoundException;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class IntentSharingManager {

    public IntentSharingManager() {
        Timber.tag("ShareUtils");
    }

    /**
     * Looks the path up in the MediaStore video table; the events are those described on
     * shareFile.
     */
    public Observable<Share.Event> shareVideoFile(final Context context, final String filePath,
                                                  final Intent intent, final String packageName) {
        return shareFile(context, filePath, intent, packageName, true);
    }

    /**
     * Same as shareVideoFile but looks the path up in the MediaStore images table.
     */
    public Observable<Share.Event> shareImageFile(final Context context, final String filePath,
                                                  final Intent intent, final String packageName) {
        return shareFile(context, filePath, intent, packageName, false);
    }

    /**
     * Launches the caller's intent as given, with no file attached; the outcomes match
     * shareFile's, except that a missing file can't occur.
     */
    public Observable<Share.Event> startIntent(final Context context, final Intent intent,
                                               final String packageName) {
        // Runs at call time, not on subscribe, so an uninstalled package returns an error
        // Observable at once and the launch is never set up.
        if (packageName != null) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Observable.error(e);
            }
        }

        return Observable.create(new Observable.OnSubscribe<Share.Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {

                if (packageName != null) {
                    try {
                        // A targeted launch completes without emitting SHARED; any exception ends
                        // the stream with onError and also shows a toast.
                        context.startActivity(intent);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                        Toast.makeText(context, R.string.toast_error_generic_share, Toast.LENGTH_LONG)
                                .show();
                        Timber.e(e, "Sharing error, attachment to large");
                    }
                } else {
                    try {
                        // The chooser path emits SHARED as soon as the chooser is started; an
                        // ActivityNotFoundException is swallowed, so the stream completes with no
                        // event.
                        context.startActivity(Intent.createChooser(intent,
                                context.getText(R.string.title_share)));
                        subscriber.onNext(Share.Event.SHARED);
                        subscriber.onCompleted();
                    } catch (ActivityNotFoundException e) {
                        subscriber.onCompleted();
                    }
                }
            }
        });

    }

    /**
     * Does the installed-package check eagerly, then defers the MediaStore lookup and the launch
     * until subscribe; isVideo only picks which MediaStore table is searched.
     */
    private Observable<Share.Event> shareFile(final Context context, final String filePath,
                                              final Intent intent, final String packageName,
                                              final boolean isVideo) {
        if (packageName != null) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Observable.error(e);
            }
        }

        return Observable.create(new Observable.OnSubscribe<Share.Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {
                String contentUri;
                // Null when the MediaStore has no row for the file, which is reported as missing.
                contentUri = getMediaContentUriFromFilePath(context, filePath, isVideo);
                if (contentUri == null) {
                    subscriber.onError(new FileNotFoundException(filePath));
                    return;
                }
                // Changes the caller's own intent object, so each subscription writes the stream
                // extra, and for a named target the package, onto that same intent.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));
                if (packageName != null) {
                    // Limits resolution to the named app, so the chooser is skipped for this
                    // launch.
                    intent.setPackage(packageName);
                    try {
                        context.startActivity(intent);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                        Toast.makeText(context, R.string.toast_error_generic_share, Toast.LENGTH_LONG)
                                .show();
                        Timber.e(e, "Sharing error, attachment to large");
                    }
                } else {
                    try {
                        context.startActivity(Intent.createChooser(intent,
                                context.getText(R.string.title_share)));
                        subscriber.onNext(Share.Event.SHARED);
                        subscriber.onCompleted();
                    } catch (ActivityNotFoundException e) {
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Gets the row id of the file from MediaStore and builds the content URI from it; returns null
     * when no row matches.
     */
    final String getMediaContentUriFromFilePath(Context context, String filePath,
                                                boolean isVideo) {
        ContentResolver resolver = context.getContentResolver();
        Uri baseUri;
        Timber.i("Loading file %s", filePath);
        if (isVideo) {
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        // Only the id column is fetched, and the images-table column names are used for the video
        // table too.
        String[] projection = {MediaStore.Images.Media._ID};

        Timber.i("Media uri %s", baseUri);
        Cursor cursor = resolver.query(baseUri, projection, MediaStore.Images.ImageColumns.DATA +
                " LIKE ?", new String[]{filePath}, null);
        // Takes only the first match; with several LIKE matches the choice depends on row order.
        // No matching row gives -1.
        long mediaId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(projection[0])) : -1;
        Timber.i("Media uri %d", mediaId);
        cursor.close();
        if (mediaId == -1) {
            return null;
        }
        return baseUri.toString() + "/" + mediaId;
    }
}
