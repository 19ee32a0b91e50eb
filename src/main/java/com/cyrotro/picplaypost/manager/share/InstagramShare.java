/*
 * Shares to Instagram by downloading remote media into a cache folder on external storage and
 * sending that local file to the app through an ACTION_SEND intent. shareLink chains three steps.
 * First, FlambeHttpClient downloads the bytes on the IO scheduler. Next, saveFile empties the
 * cache folder and writes the bytes through SaveToDiskOnSubscribe. Finally, performShare starts
 * Instagram on the main thread and emits SHARED. goToProfile instead opens a profile URL in
 * Instagram's URL handler, with the inherited missing-app toast handling.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.cyrotro.flambesdk.util.FlambeHttpClient;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InstagramShare extends ExternalIntentShare {

    private static final String tag = "InstagramShare";

    String pathToAppCache;

    private FlambeHttpClient flambeHttpClient;

    public InstagramShare(Activity activity, IntentSharingManager intentSharer, FlambeHttpClient httpClient) {
        // No gallery save, preview enabled; the package and display name select Instagram.
        super(activity, false, true, PACKAGE_NAME_INSTAGRAM, "Instagram", intentSharer);
        this.flambeHttpClient = httpClient;

        // For example, external storage /storage/emulated/0 and app package p give
        // /storage/emulated/0/Android/data/p/instagram.
        pathToAppCache = Environment.getExternalStorageDirectory() + "/Android/data/"
                + activity.getPackageName() + "/" + "instagram";

        File createFolder = new File(pathToAppCache);
        // The folder is created once per instance; mkdirs also creates any missing parent folders.
        if(!createFolder.exists())
            createFolder.mkdirs();
    }

    @Override
    public Observable<Event> shareLink(final String videoUrl, final String textToShare, final boolean sharingAVideo) {
        return flambeHttpClient.download(videoUrl)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<byte[], Observable<String>>() {
                    @Override
                    public Observable<String> call(final byte[] bytes) {
                        Log.d(tag, "Downloaded bytes saving to disk");
                        // The extension is taken from the last dot in the URL, including the dot:
                        // ".../clip.mp4" gives ".mp4", so the file is saved as
                        // instagramTemporary.mp4.
                        String format = videoUrl.substring(videoUrl.lastIndexOf("."));
                        String pathWhereToSave = pathToAppCache + "/" + "instagramTemporary" + format;
                        // The file name is fixed, so each share writes the same path after the
                        // folder has been emptied.
                        return saveFile(bytes, pathWhereToSave);
                    }
                })
                .flatMap(new Func1<String, Observable<Event>>() {
                    @Override
                    public Observable<Event> call(final String sharedPath) {
                        Log.d(tag, "Bytes saved sharing " + sharedPath);
                        // The returned observable subscribes on the main thread, so the intent is
                        // started there even though the download ran on IO.
                        return performShare(sharedPath, textToShare, sharingAVideo);
                    }

                })
                ;
    }



    final Observable<Event> performShare(final String sharedPath, final String textToShare, final boolean sharingAVideo) {
        Observable<Event> observable = Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {
                Intent intent = buildIntent(sharedPath, textToShare, sharingAVideo);

                // SHARED is emitted as soon as Instagram is started, not when the user finishes
                // posting there.
                activity.startActivity(intent);
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        });
        observable = observable.subscribeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    public Observable<Event> goToProfile(String profileUrl) {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setPackage(packageName);
        // The explicit component sends the intent straight to Instagram's URL handler activity,
        // and the data carries the profile URL.
        shareIntent.setComponent(new ComponentName(PACKAGE_NAME_INSTAGRAM, "com.instagram.android.activity.UrlHandlerActivity"));
        shareIntent.setData(Uri.parse(profileUrl));

        // A missing Instagram app gives the same toast and empty stream as the media shares.
        return displayToastIfMissingPackage(intentSharingManager.startIntent(activity, shareIntent, packageName));
    }



    final Intent buildIntent(String sharedPath, String textToShare, boolean sharingVideo) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The flag picks the mime type; the stream extra below points at the saved local file.
        if(sharingVideo)
            intent.setType("video/*");
        else
            intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharedPath)));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
        intent.setPackage(packageName);
        return intent;
    }

    final Observable<String> saveFile(final byte[] bytes, final String pathWhereToSave) {
        // The folder is cleared first so it holds only the new file; a failed delete errors the
        // stream and nothing is written.
        return deleteFilesInDirectory(pathToAppCache).flatMap(new Func1<Object, Observable<String>>() {
            @Override
            public Observable<String> call(Object o) {
                return save(bytes, pathWhereToSave);
            }
        })
                ;
    }

    final Observable<String> save(final byte[] bytes, final String pathWhereToSave) {
        // The write happens on subscription, on the thread the upstream download emits on.
        Observable<String> observableSave = Observable.create(new SaveToDiskOnSubscribe(this, pathWhereToSave, bytes));
        return observableSave;
    }


    /*
     * Deletes the files in the given directory
     */
    private Observable<Object> deleteFilesInDirectory(String directoryPath) {
        try {
            File dir = new File(directoryPath);
            // A path that is not a directory gives an error; an empty directory returns one item
            // at once.
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if(files.length < 1) {
                    // The emitted Object only signals flatMap to continue; its value is ignored.
                    return Observable.just(new Object());
                }
                // The first failed delete stops the loop with an error, and files deleted before
                // it stay deleted.
                for (File file : files) {
                    try {
                        boolean success = file.delete();
                        if(!success) {
                            return Observable.error(new Exception("Could not delete file."));
                        }

                    } catch (Exception e) {
                        Log.e("", e.getMessage());
                    }
                }
            } else {
                return Observable.error(new Exception("File is not a directory!!"));
            }
        } catch (Exception e) {
            Log.d("", e.getMessage());
            // An exception thrown in this outer block is logged and treated as success, so the
            // save still runs.
            return Observable.just(new Object());
        }
        return Observable.just(new Object());

    }


}
