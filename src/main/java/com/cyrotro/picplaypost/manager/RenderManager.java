/*
 * Produces a rendered image or video as an RxJava Observable that emits the saved file path once
 * and then completes, and keeps the Android MediaStore in step with the written file. Both methods
 * do their work inside the subscription. Nothing runs until subscribe, and each new subscription
 * renders again on the subscribing thread. Each method first deletes MediaStore rows for the fixed
 * output paths, then has the renderer write the file, then inserts a fresh row for the result.
 * Video rendering also polls the renderer until it finishes, and unsubscribing cancels it.
 */
package com.cyrotro.picplaypost.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.PPPShareFileUtils;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds no instance state; the methods use only their arguments, so one instance can be shared.
 */
public class RenderManager{

    private static final String TAG = "RenderManager";

    public RenderManager() {
    }

    /**
     * saveToGallery picks the renderer's save method: saveForSharing when true, saveToFile when
     * false. Exceptions from saving or from the MediaStore insert are not caught here, unlike
     * those from the delete step.
     */
    public Observable<String> renderImage(final Context context, final ImageRenderer imageRenderer, final boolean saveToGallery){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The start time feeds only the render-time log line below.
                long startTime = System.currentTimeMillis();
                // Remove the previous image from the media store
                try {
                    File storageDir = Environment.getExternalStorageDirectory();
                    // The path is built from the external storage root, e.g. a root of
                    // /storage/emulated/0 gives
                    // /storage/emulated/0/PicPlayPost/PicPlayPostPhoto.jpeg.
                    File albumDirectory = new File(storageDir + "/PicPlayPost");
                    String albumDirectoryPath = albumDirectory.getAbsolutePath();
                    String ImageFile = "PicPlayPostPhoto" + ".jpeg";
                    String imagePath = albumDirectoryPath + "/" + ImageFile;

                    String deleteSelection = MediaStore.Images.Media.DATA + "=?";
                    ContentResolver cr = context
                            .getContentResolver();
                    // Matches rows whose DATA column equals that exact path, so a row left from an
                    // earlier render is dropped before a new one is inserted; failures here are
                    // only logged and rendering goes on.
                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, deleteSelection, new String[]{imagePath});

                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                String filePath;
                if(saveToGallery){
                    filePath=imageRenderer.saveForSharing();
                }else{
                    filePath=imageRenderer.saveToFile();
                }

                ContentResolver cr;
                ContentValues cv;

                // Capacity 2 matches the two columns put below.
                cv = new ContentValues(2);

                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.DATA, filePath);

// insert metadata into MediaStore
                cr = context
                        .getContentResolver();
                // The insert runs whatever filePath holds; only the emission below tests it for
                // null.
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);


                Log.d(TAG, "Image:" + filePath);
                long renderTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Image rendered in:" + renderTime + " ms");
                // A null path from the renderer yields an Observable that completes without
                // emitting.
                if(filePath!=null){
                    subscriber.onNext(filePath);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A limitDuration greater than zero turns on looping with that limit; zero or less leaves the
     * frame input's defaults. Unlike renderImage, any exception in the body goes to onError. The
     * subscribing thread stays blocked until encoding ends.
     */
    public Observable<String> renderVideo(final Context context,final VideoRenderer videoRenderer,final boolean saveToGallery, final int limitDuration, final GLVideoFactory glVideoFactory){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // The factory supplies the frame input, and its output path names the file the
                    // encoder writes.
                    GLFrameInputInfo frameInputInfo = glVideoFactory.createFrameInputInfo();

                    // Remove stale entries for the output files from the media store
                    String filePath = frameInputInfo.getOutput().getFilePath();
                    String outputPath;
                    // Derives the final file name from the temporary one, e.g.
                    // .../PicPlayPostVideoTemp.mp4 becomes .../PicPlayPostVideo.mp4; if the name
                    // lacks the temporary part, outputPath equals filePath.
                    outputPath = filePath.replace("PicPlayPostVideoTemp.mp4","PicPlayPostVideo.mp4");
                    try {
                        String deleteSelection;
                        ContentResolver cr;
                        deleteSelection = MediaStore.Video.Media
                                .DATA
                                + "=?";
                        cr = context
                                .getContentResolver();
                        // Both the temporary and the final path are cleared so no stale row for
                        // either survives; failures are logged and ignored.
                        cr.delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                deleteSelection, new String[]{filePath}
                        );
                        cr = context
                                .getContentResolver();
                        cr.delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                deleteSelection, new String[]{outputPath}
                        );
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                    // Only gallery saves pass both paths to the scanner, and they do it before
                    // encoding starts; the final path is scanned again after encoding in every
                    // case.
                    if (saveToGallery) {
                        MediaScanner mediaScanner = new MediaScanner(context);
                        mediaScanner.scanPath(filePath);
                        mediaScanner.scanPath(outputPath);
                    }
                    if (limitDuration > 0) {
                        frameInputInfo.setLooping(true);
                        // A positive limitDuration turns on looping and is passed as the duration
                        // limit.
                        frameInputInfo.setDurationLimit(limitDuration);
                    }
                    // Encoding is started with a null second argument and then watched by polling
                    // rather than by callback.
                    videoRenderer.startEncoding(frameInputInfo, null);
                    // Polls every 100 ms, so an unsubscribe is noticed after at most about one
                    // sleep.
                    while (!videoRenderer.isFinished()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop keeps polling.
                            e.printStackTrace();
                        }
                        if (subscriber.isUnsubscribed()) {
                            // Cancels, clears the listener and stops playback, then returns
                            // without onCompleted or onError, since the subscriber has already
                            // gone.
                            videoRenderer.cancel();
                            videoRenderer.setListener(null);
                            videoRenderer.stopPlayback();
                            return;
                        }

                    }
                    // Renderer is finished
                    try {
                        // Cleanup failures after a finished encode are printed and do not stop the
                        // result from being emitted.
                        videoRenderer.setListener(null);
                        videoRenderer.stopPlayback();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Non-gallery renders take their final path from
                    // PPPShareFileUtils.finalizeVideo, which replaces the encoder's output path.
                    if(!saveToGallery)filePath = PPPShareFileUtils.finalizeVideo();

                    MediaScanner mediaScanner = new MediaScanner(context);
                    mediaScanner.scanPath(filePath);

                    ContentResolver cr;
                    ContentValues cv;

                    cv = new ContentValues(2);
                    cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    cv.put(MediaStore.Video.Media.DATA, filePath);
                    // insert metadata into MediaStore
                    cr = context
                            .getContentResolver();
                    // As with images, the new row carries the final path and an mp4 MIME type; a
                    // null final path still ends with onCompleted and no emission.
                    cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                    if(filePath!=null){
                        subscriber.onNext(filePath);
                    }
                    subscriber.onCompleted();
                }catch (Exception e){
                    // Any failure before completion, including MediaStore calls outside the inner
                    // try, becomes onError.
                    subscriber.onError(e);
                }

            }
        });
    }
}
