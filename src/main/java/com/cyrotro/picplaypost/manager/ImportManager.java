/*
 * Wraps media import steps as RxJava Observables that do nothing until subscribed, then run their
 * blocking work on the io scheduler and emit exactly one result followed by completion, or an
 * error. openVideo reads a video's properties into an ImportVideoInfo, and importAndTrimVideo
 * later uses that object's trim range to write a trimmed copy into the cache. importPicture,
 * convertGifToVideo and importAudio copy or convert other media into local files and emit where
 * the result lives. The methods that take a progress PublishSubject push percentages into it and
 * complete it on the way out, on success or failure, so each subject can serve only one run.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.gifhandler.GifInterface;
import com.cyrotro.picplaypost.gifhandler.videoEncodeMux.GifDataVideoEncodingAndMuxing;
import com.cyrotro.picplaypost.trim.ITrimListener;
import com.cyrotro.picplaypost.trimasync.TrimVideoRendererAsync;
import com.cyrotro.picplaypost.utils.BitmapUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.UriUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.io.File;
import java.io.FileOutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ImportManager {

    public ImportManager() {
        Timber.tag("ImportManager");
    }

    /**
     * Emits the properties read from inputVideoUri; an exception from the read, such as an
     * unreadable URI, reaches the subscriber as onError rather than being thrown to the caller.
     */
    public Observable<ImportVideoInfo> openVideo(final Context context, final Uri inputVideoUri) {

        return Observable.create(new Observable.OnSubscribe<ImportVideoInfo>() {
            @Override
            public void call(Subscriber<? super ImportVideoInfo> subscriber) {
                try {
                    ImportVideoInfo importVideoInfo = VideoUtils.readVideoInfo(context, inputVideoUri);
                    // The codec field is set to "N/A" here whatever the read produced.
                    importVideoInfo.setBestCodec("N/A");

                    subscriber.onNext(importVideoInfo);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the absolute path of the trimmed cache file and reports progress on updateTimer as a
     * percentage of the trim length, ending with 100.
     */
    public Observable<String> importAndTrimVideo(final Context context, final ImportVideoInfo info, final boolean exportAsGif, final PublishSubject<Integer> updateTimer) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {

                    Timber.i("Starting importAndTrimVideo");

                    // Set up trimmer /////////////////////////
                    final int timerDuration = (int) (info.getTrimEndMs() - info.getTrimStartMs());
                    // The output path is fixed before the trimmer is built, so the same string is
                    // handed to the trimmer and emitted at the end.
                    String trimmedName = ImageFileUtils.createCacheFile(context).getAbsolutePath();
                    final TrimVideoRendererAsync proxy = new TrimVideoRendererAsync(context, info, trimmedName);
                    proxy.setExportAsGif(exportAsGif);
                    proxy.setTrimListener(new ITrimListener() {
                        @Override
                        public void trimProgressChanged(int progress) {
                            // Guards the division: if the trim end is not after the start, no
                            // intermediate percentages are sent and only the final 100 arrives.
                            // Example: a trim of 2000 to 7000 gives a duration of 5000, so a
                            // progress of 2500 becomes 50.
                            if (timerDuration > 0) {
                                int percent = Math.round(((float) progress / timerDuration) * 100);
                                updateTimer.onNext(percent);
                            }
                        }

                        @Override
                        public void trimFinished() {

                        }
                    });
                    // Start the trim
                    proxy.startTrim();

                    // Exit on trim finish or subscriber unsubscribe
                    while (!proxy.isFinished()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                        }

                        // On unsubscribe the trimmer is cancelled and the method still waits until
                        // it reports finished, so no trim work is running when this method goes on
                        // to complete updateTimer.
                        if (subscriber.isUnsubscribed()) {
                            Timber.d("Video trim cancelled. Waiting for cleanup");
                            proxy.cancel();
                            while (!proxy.isFinished()) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException ie) {
                                }
                            }
                            break;
                        }
                    }

                    Timber.i("Video trim completed waiting for file to settles");
                    // Ensure the file is ready
                    if (!subscriber.isUnsubscribed())
                        try {
                            // This 600 ms pause is skipped after a cancellation, but the 200 ms
                            // pause below runs in both cases.
                            Thread.sleep(600);
                        } catch (InterruptedException ie) {
                        }

                    // The trim is done: 100 percent as the last value before completion.
                    updateTimer.onNext(100);

                    // Ensure the file is ready
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                    }

                    subscriber.onNext(trimmedName);
                    subscriber.onCompleted();

                } catch (Exception e) {
                    subscriber.onError(e);
                }

                // Outside the try, so progress listeners are told the run is over on success and
                // on error alike.
                updateTimer.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits a cache path holding a copy of the image; if a nonzero rotation is read from the copy,
     * the file is replaced by a rotated JPEG at quality 100.
     */
    public Observable<String> importPicture(final Context context, final Uri imageUri) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String localImagePath = ImageFileUtils.copyUriToCache(context, imageUri);

                    // if the image orientation is wrong rotate it and save
                    // to the file again
                    int rotation = ImageFileUtils.getRotationDegrees(localImagePath);
                    if (rotation != 0) {
                        // The whole image is decoded into memory to rotate it; the rewritten file
                        // is always JPEG, whatever format was copied.
                        Bitmap decoded = BitmapFactory.decodeFile(localImagePath);
                        Bitmap rotated = BitmapUtils.rotate(decoded, rotation);
                        // The new file is written at the same path, so the emitted path is the
                        // same whether or not a rotation happened.
                        new File(localImagePath).delete();
                        try (FileOutputStream out = new FileOutputStream(localImagePath)) {
                            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                    }

                    subscriber.onNext(localImagePath);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Decodes the GIF at the file path behind inputVideoUri, encodes its frames into resultFile,
     * and emits resultFile as a file URI.
     */
    public Observable<Uri> convertGifToVideo(final Context context, final File resultFile, final Uri inputVideoUri, final PublishSubject<Integer> timerSubject) {

        return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override
            public void call(Subscriber<? super Uri> subscriber) {
                try {
                    GifInterface gifInterface = new GifInterface(context);
                    gifInterface.load(UriUtils.getPathFromUri(context, inputVideoUri));
                    GifDataVideoEncodingAndMuxing gifEncode = new GifDataVideoEncodingAndMuxing(context, gifInterface, resultFile, timerSubject);
                    // Rewinds to the first frame before encoding starts.
                    gifInterface.setCurrentFrame(0);
                    int totalFrame = gifInterface.getFrameCount();
                    // A frame count of 0 is replaced by 100 for both prepare and setFrameCount, so
                    // the encoder is never set up for zero frames.
                    if (totalFrame != 0) {
                        gifEncode.prepare(gifInterface.getGifData(), totalFrame);
                        gifEncode.setFrameCount(totalFrame);
                    } else {
                        gifEncode.prepare(gifInterface.getGifData(), 100);
                        gifEncode.setFrameCount(100);
                    }

                    gifEncode.encode();

                    subscriber.onNext(Uri.fromFile(resultFile));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                // Sent after the try as well, so a failed conversion still ends the progress
                // stream with 100 and a completion.
                timerSubject.onNext(100);
                timerSubject.onCompleted();
            }
        }).subscribeOn(Schedulers.io());

    }

    /**
     * Copies the song into the app cache, writes the new paths back into songInfo itself, and
     * emits the copied file path; progress moves in coarse steps of 20, 90 and 100.
     */
    public Observable<String> importAudio(final Context context, final SongInfo songInfo, final PublishSubject<Integer> updateTimer) {

        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                try {
                    updateTimer.onNext(20);
                    // import to local storage of the app
                    String musicImportPath = ImageFileUtils.copyUriToCache(context, songInfo.getUri());
                    updateTimer.onNext(90);
                    songInfo.setFilePath(musicImportPath);
                    // Album art is saved only when bytes are present; otherwise the album art path
                    // on songInfo is left as it was.
                    if (songInfo.getAlbumArt() != null) {
                        String localAlbumArt = ImageFileUtils.saveBytesAsJpeg(context, songInfo.getAlbumArt());
                        songInfo.setAlbumArtPath(localAlbumArt);
                    }
                    MediaScanner scanner = new MediaScanner(context);
                    scanner.scanPath(musicImportPath);
                    updateTimer.onNext(100);
                    subscriber.onNext(musicImportPath);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                updateTimer.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }
}
