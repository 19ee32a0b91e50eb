package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.ui.VideoTrimActivity;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.VideoUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.io.File;
import java.io.FileNotFoundException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Load Photos and Videos into the slots
 * <p/>
 * The LoadManager is currently in charge of following:
 * <p/>
 * 1. Delegating to the ImportManager and/or ffmpegManager, to decide which is best to convert a media from a Uri to a file
 * 2. Provide a set of generic wrappers, in order to convert different formats onto a combined set of language.
 * 3. Utility methods for shared logic between video and gif import.
 */


public class LoadManager {

    private FFMpegManager ffMpegManager;

    private ImportManager importManager;

    ApplicationState state;


    public LoadManager(ApplicationState state, FFMpegManager ffMpegManager, ImportManager importManager) {
        this.ffMpegManager = ffMpegManager;
        this.importManager = importManager;
        this.state = state;
        Timber.tag(LoadManager.class.getSimpleName());
    }


    /**
     * A Wrapper that combines the importVideo and then processImportMedia into a single event.
     *
     * @param context
     * @param info
     * @param instance
     * @param progressObservable
     * @return
     */
    public Observable<Object> loadVideo(final Context context, final ImportVideoInfo info, final PPPPlaceholderInstance instance, PublishSubject<Integer> progressObservable) {
        return importManager.importAndTrimVideo(context, info, false, progressObservable).flatMap(new Func1<String, Observable<Object>>() {
            @Override
            public Observable<Object> call(String mediaUri) {
                return processImportedMedia(context, mediaUri, false, info, instance);
            }
        });
    }


    /**
     * Handles Video Content-type, sets the ImportVideo info on the state, and starts activity for trimming it
     *
     * @param context
     * @param videoUri
     * @param instance
     * @return An observable that will start the trim Activity
     */
    public Observable<Object> startVideoImport(final Context context, final Uri videoUri, final PPPPlaceholderInstance instance) {
        // The emitted info is not used here; verifyMedia has already stored it on the state, where
        // the trim activity can read it.
        return loadVideoUsingMediaCodecOrFFMpeg(context, videoUri, false, instance).flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
            @Override
            public Observable<?> call(ImportVideoInfo videoInfo) {
                return startTrimActivity(context);
            }
        });
    }


    /**
     * Imports a picture and sets it to instance.
     *
     * @param context
     * @param pictureUri
     * @param instance
     * @return An observable that will return the photo uri path.
     */
    public Observable<Object> loadPicture(final Context context, final Uri pictureUri, final PPPPlaceholderInstance instance) {
        return importManager.importPicture(context, pictureUri).doOnNext(new Action1<String>() {
            @Override
            public void call(String s) {
                // The picture is handed to the slot's cache item before the slot's adjusting flag
                // is cleared; the path is passed on unchanged.
                instance.getMedia().getCacheItem().setImage(context, s);
                instance.getMedia().applyTransforms(false);
                instance.setAdjusting(false);
                MixPanelManager.getInstance(context).trackAddedPhoto(context);
            }
        }).map(new Func1<String, Object>() {
            @Override
            public Object call(String s) {
                return s;
            }
        });
    }

    /**
     * Given the uri that refers to the Gif loads it into memory. It first uses the ImportManager to convert it to mp4
     * And then opens the Video to be played.
     *
     * @param context
     * @param gifUri
     * @param instance
     * @param progressObservable
     * @return
     */
    public Observable<Object> loadGif(final Context context, final Uri gifUri, final PPPPlaceholderInstance instance, final PublishSubject<Integer> progressObservable) {
        Timber.i("Starting to convert GIF to video for %s", gifUri);
        // For gifs, take the gif and convert to video (mp4), re-using the logic for videos.

        String newPath = ImageFileUtils.getGifToMp4Path(instance.getIndex());
        final File file = new File(newPath);

        return importManager.convertGifToVideo(context, file, gifUri, progressObservable).flatMap(new Func1<Uri, Observable<?>>() {
            @Override
            public Observable<?> call(Uri gifPath) {
                Timber.i("Converted GIF to file %s", gifPath);
                return openAndVerifyMedia(context, gifPath, true).flatMap(new Func1<ImportVideoInfo, Observable<?>>() {
                    @Override
                    public Observable<?> call(ImportVideoInfo importVideoInfo) {
                        // isGif is true for this path, so the converted GIF skips the 2 second
                        // minimum.
                        return importGifVideo(context, importVideoInfo, instance, progressObservable);
                    }
                });
            }
        });
    }


    /**
     * This emits no items and completes straight after starting the trim activity, so the chain
     * ends without waiting for the user to trim.
     */
    final Observable<Object> startTrimActivity(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                final Intent intent = new Intent(context, VideoTrimActivity.class);
                // SINGLE_TOP reuses an existing trim activity at the top of the stack instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);

                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()); // context.startActivity has to run on the main thread
    }

    /**
     * MediaCodec is tried first; FFMpeg conversion is used only when no frame can be read from the
     * uri.
     */
    private Observable<ImportVideoInfo> loadVideoUsingMediaCodecOrFFMpeg(final Context context, final Uri uri, final boolean isGif, final PPPPlaceholderInstance instance) {
        Observable<ImportVideoInfo> loadResult;

        Timber.i("Loading media: %s", uri);

        try {
            // isValidVideo only signals failure through NoFrameFoundException; its return value is
            // ignored. When no frame can be read the media goes through FFMpeg instead, and every
            // other exception propagates to the caller.
            VideoUtils.isValidVideo(context, uri);
            loadResult = openAndVerifyMedia(context, uri, isGif);
        } catch (VideoUtils.NoFrameFoundException e) {
            Timber.i("Loading media using FFMpeg");
            loadResult = loadMediaWithFFMpeg(context, uri, isGif, instance);
        }

        return loadResult;
    }


    /**
     * Use the FFMpegManager to convert the given video into a format that android can read
     *
     * @param context
     * @param uri
     * @param isGif
     * @param instance
     * @return The Uri of the converted media.
     */
    private Observable<ImportVideoInfo> loadMediaWithFFMpeg(final Context context, final Uri uri, final boolean isGif, final PPPPlaceholderInstance instance) {
        // The FFMpeg output path depends on the slot index, so each slot writes its own converted
        // file.
        String newPath = ImageFileUtils.getConvertedMp4Path(instance.getIndex());
        File file = new File(newPath);
        return ffMpegManager.importFFMpeg(context, uri, file).flatMap(new Func1<Uri, Observable<ImportVideoInfo>>() {
            @Override
            public Observable<ImportVideoInfo> call(Uri fFmpegResult) {
                // Now we have successfully imported the video on a format readable by MediaCodec
                // Re-queue this event so that it can be correctly handle on the branch that can use MediaCode.
                return openAndVerifyMedia(context, fFmpegResult, isGif);
            }
        });
    }


    final Observable<ImportVideoInfo> openAndVerifyMedia(final Context context, final Uri uri, final boolean isGif) {
        return importManager.openVideo(context, uri).flatMap(new Func1<ImportVideoInfo, Observable<ImportVideoInfo>>() {
            @Override
            public Observable<ImportVideoInfo> call(ImportVideoInfo importVideoInfo) {
                Timber.i("Processed Video Uri %s into %s", uri, importVideoInfo);
                return verifyMedia(context, importVideoInfo, isGif, uri);
            }
        });
    }


    /**
     * Given a Converted Video Info verify that everything is Correct (e.g has correct mime type, codec, etc.
     *
     * @param context
     * @param info
     * @param isGif
     * @return the given Import Video Info if it's correct. Error otherwise.
     */
    final Observable<ImportVideoInfo> verifyMedia(final Context context, final ImportVideoInfo info, final boolean isGif, final Uri videoUri) {
        return Observable.create(new Observable.OnSubscribe<ImportVideoInfo>() {
            @Override
            public void call(Subscriber<? super ImportVideoInfo> subscriber) {
                // The mime check uses the source uri rather than info, so a converted file is
                // judged by the uri it was opened from.
                if (!MimeTypeUtils.isSupportedMimeType(context, videoUri)) {
                    Timber.e("Unsupported MIME type for %s", info);
                    subscriber.onError(new MediaLoadingException("Mime type not supported for type: " + info.getMimeType(), R.string.toast_unsupported_mime_type));
                } else if (info.getBestCodec() == null) {
                    Timber.e("Unsupported codec type for %s", info);
                    subscriber.onError(new MediaLoadingException("No Codec found", R.string.message_error_finding_video_codec));
                } else if (!isGif && info.getDurationMs() < 2000) {
                    Timber.e("Imported video less than 2 seconds for %s", info);
                    subscriber.onError(new MediaLoadingException("Imported video less than 2 seconds", R.string.message_error_open_video_length_2sec));
                } else {
                    // The uri is stored on info only after every check passes, so a rejected info
                    // never carries it.
                    info.setVideoUri(videoUri);
                    subscriber.onNext(info);
                    subscriber.onCompleted();
                }
            }
        }).doOnNext(new Action1<ImportVideoInfo>() {
            @Override
            public void call(ImportVideoInfo importVideoInfo) {
                // This runs only after a successful onNext, so the application state never holds
                // an info that failed verification.
                state.setCurrentVideoInfo(importVideoInfo);
                Timber.i("Setting current videoInfo videoURI to %s", videoUri);
            }
        });
    }


    /**
     * Given a video info that was opened, it gets more information so we can just import
     *
     * @param context
     * @param info
     * @param instance
     * @param progressObservable
     * @return
     */
    final Observable<Object> importGifVideo(final Context context, final ImportVideoInfo info, final PPPPlaceholderInstance instance, final PublishSubject<Integer> progressObservable) {
         /* Gif logic */
        info.setTrimEndMs(info.getDurationMs());
        // RESULT_USE is set here because a GIF skips the trim screen, so its whole duration is
        // kept as if the user had accepted the trim; processImportedMedia resets it to
        // RESULT_NONE.
        state.setVideoTrimResult(VideoTrimActivity.RESULT_USE);
        return importManager.importAndTrimVideo(context, info, true, progressObservable).flatMap(new Func1<String, Observable<Object>>() {
            @Override
            public Observable<Object> call(String mediaUri) {
                Timber.i("Imported GIF %s into %s ", mediaUri, info);
                return processImportedMedia(context, mediaUri, true, info, instance);
            }
        });
    }


    /**
     * Once a media file is imported, it gets imported into memory. This logic is shared by both videos and gifs.
     *
     * @param context
     * @param videoTrimPath
     * @param isGif
     * @param importVideoInfo
     * @param instance
     * @return
     */
    final Observable<Object> processImportedMedia(final Context context, final String videoTrimPath, final boolean isGif, final ImportVideoInfo
            importVideoInfo, final PPPPlaceholderInstance instance) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                final File mediaFile = new File(videoTrimPath);

                // The imported path is checked on disk first, so a missing file is reported before
                // any slot state changes.
                if (!mediaFile.exists()) {
                    subscriber.onError(new FileNotFoundException("Trimmed file doesn't exist"));
                } else {
                    // Only GIF imports mark the slot as a GIF; video imports clear the mark.
                    instance.setGif(isGif);

                    /* Actual importing logic */
                    if (isGif) {
                        if (!instance.getMedia().getCacheItem().setLiveVideo(context, importVideoInfo, videoTrimPath)) {
                            subscriber.onError(new MediaLoadingException("Gif file doesn't exists", R.string.message_error_import_video));
                            // Returning here skips tracking, clearing the adjusting flag and
                            // resetting the trim result, so a failed import leaves the slot marked
                            // as adjusting.
                            return;
                        }
                    } else {
                        if (!instance.getMedia().getCacheItem().setVideo(context, importVideoInfo, videoTrimPath)) {
                            subscriber.onError(new MediaLoadingException("Trimmed file doesn't exist", R.string.message_error_import_video));
                            return;
                        }
                    }

                    MixPanelManager.getInstance(context).trackAddedVideo(context, importVideoInfo);

                    instance.getMedia().applyTransforms(false);
                    instance.setAdjusting(false);

                    if (isGif) {
                        // This resets the RESULT_USE set in importGifVideo. Video imports leave
                        // the trim result as the trim screen set it.
                        state.setVideoTrimResult(VideoTrimActivity.RESULT_NONE);
                    }

                    // onCompleted is called without onNext, so a successful load emits no items
                    // and subscribers only see completion or an error.
                    subscriber.onCompleted();
                }
            }
        });
    }


    /**
     * This carries a string resource id so that the UI can show a localized message for each
     * failure.
     */
    public class MediaLoadingException extends Exception {

        private int messageId;

        MediaLoadingException(String detailMessage, int messageId) {
            super(detailMessage);
            this.messageId = messageId;
        }


        public int getMessageId() {
            return messageId;
        }

    }


}
