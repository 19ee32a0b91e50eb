/*
 * Turns a local video into a hosted video page. Uploading works in four steps: a PNG thumbnail is
 * taken from the video, it is bundled with the video into an upload request, the user is
 * authenticated or connected with the social service, and the upload is then sent with a progress
 * subject. The resulting page URL is the prepared value. The thumbnail is made before
 * authentication, so a thumbnail failure stops the flow before any login. Preparing an image only
 * runs the same authentication and then passes the file path through unchanged. Both preparations
 * use the shared playground and social service fields.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.social.SocialService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Generic Share to playground.
 */
public abstract class PlaygroundShare extends Share {

    /**
     * Used by prepareVideo and prepareImage to authenticate or connect the user.
     */
    Playground playground;

    /**
     * The social service that authenticateOrConnect logs in with.
     */
    SocialService socialService;

    public PlaygroundShare(Activity activity, String shareName, SocialService socialService,
                           Playground playground) {
        super(activity, shareName, false, false);
        this.playground = playground;
        this.socialService = socialService;
    }

    @Override
    public int durationLimitInSeconds() {
        // Videos for this kind of share are limited to 30 seconds.
        return 30;
    }

    @Override
    public boolean willUploadToPlayground(boolean shouldUploadToPlayground) {
        // Uploading is left wholly to the caller's flag.
        return shouldUploadToPlayground;
    }

    @Override
    public Observable<Event> shareVideo(String videoFilePath) {
        // Treats the file path itself as the link, with an empty message and the third argument
        // set to true.
        return shareLink(videoFilePath, "", true);
    }

    @Override
    public Observable<String> prepareVideo(final String videoFilePath,
                                           final Map<String, Object> metaData,
                                           final PublishSubject<Integer> progress) {
        // This step is lazy: each subscription to the returned chain writes a new temporary
        // thumbnail file.
        Observable<File> thumbnailObs = generateThumbnail(videoFilePath);

        Observable<VideoUpload> uploadObs = thumbnailObs.map(new Func1<File, VideoUpload>() {
            @Override
            public VideoUpload call(File file) {
                File videoFile = new File(videoFilePath);
                // The MIME types are fixed, and "image/png" matches the PNG format the thumbnail
                // is written in.
                return new VideoUpload(metaData, "video/mp4", "image/png", videoFile, file);
            }
        });

        // Authentication sits inside the flatMap, so it starts only after the thumbnail and upload
        // request have been built.
        return getVideoUrl(uploadObs.flatMap(new Func1<VideoUpload, Observable<FlambeVideo>>() {
            @Override
            public Observable<FlambeVideo> call(final VideoUpload upload) {
                return playground
                        .authenticateOrConnect(activity, socialService)
                        .flatMap(new Func1<Playground.Session, Observable<FlambeVideo>>() {
                            @Override
                            public Observable<FlambeVideo> call(Playground.Session session) {
                                // The caller's progress subject is passed on to the upload, so it
                                // sees upload progress on that subject.
                                return session.uploadVideo(upload, progress);
                            }
                        });
            }
        }));
    }

    /**
     * Extracts the uploaded video's URL.
     */
    protected Observable<String> getVideoUrl(Observable<FlambeVideo> obs) {
        return obs.map(new Func1<FlambeVideo, String>() {
            @Override
            public String call(FlambeVideo video) {
                // Keeps only the URL of the video's page and drops the rest of the upload result.
                return video.getPage().getUrl();
            }
        });
    }

    @Override
    public Observable<String> prepareImage(final String imageFilePath,
                                           final PublishSubject<Integer> progress) {
        // Return the image, used as a passthrough with the premise that you can get back here
        // logged in as the social service.
        return playground.authenticateOrConnect(activity, socialService)
                .map(new Func1<Playground.Session, String>() {
                    @Override
                    public String call(Playground.Session session) {
                        return imageFilePath;
                    }
                });
    }

    private Observable<File> generateThumbnail(final String videoFilePath) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // The mini kind asks for a mid-sized frame; the result can be null when no frame
                // can be read.
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Images.Thumbnails.MINI_KIND);

                FileOutputStream out = null;
                try {
                    // The file goes in the app cache directory, with a "thumbnail" prefix, a
                    // generated middle part and a ".png" suffix.
                    File file = File.createTempFile("thumbnail", ".png", activity.getCacheDir());
                    // Asks for deletion when the JVM exits.
                    file.deleteOnExit();

                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                    subscriber.onNext(file);
                    subscriber.onCompleted();
                } catch (FileNotFoundException e) {
                    subscriber.onError(e);
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    // Closing in finally releases the stream whether or not the write succeeded.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
        });
    }
}
