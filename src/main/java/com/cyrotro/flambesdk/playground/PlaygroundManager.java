/*
 * Wraps the remote profile and video service in Rx observables. The constructor builds a Retrofit
 * service that adds an x-token Authorization header to each request and logs its traffic through
 * Timber. The user methods pass each call straight through with fixed Content-Type and Accept
 * values. uploadVideo chains three steps: it posts the video metadata, PUTs the thumbnail and then
 * the video file to the private URLs in the returned FlambeVideo through the shared
 * FlambeHttpClient, and finally emits that FlambeVideo. Both uploads feed one progress subject,
 * the thumbnail filling 0–10 and the video 10–100.
 */
package com.cyrotro.flambesdk.playground;

import com.cyrotro.flambesdk.playground.user.PatchService;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.util.BooleanTypeAdapter;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class PlaygroundManager {
    /**
     * Performs the raw file PUTs in uploadVideo; the profile calls go through service instead.
     */
    final FlambeHttpClient client;
    /**
     * Kept so buildRequest can add the same x-token header the Retrofit interceptor adds, because
     * the file uploads do not pass through Retrofit.
     */
    private final String apiKey;
    private PlaygroundService service;
    private static final String TAG = PlaygroundManager.class.getSimpleName();
    /**
     * Passed on each call as explicit header arguments through PlaygroundService rather than being
     * fixed on its annotations.
     */
    private static final String USER_GET_CONTENT_TYPE = "application/vnd.playground.profile-query+json; version=1.0; charset=UTF-8";
    private static final String USER_PATCH_CONTENT_TYPE = "application/vnd.playground.profile-update+json; version=1.0; charset=UTF-8";
    private static final String USER_POST_CONTENT_TYPE = "application/vnd.playground.profile-query+json; version=1.0; charset=UTF-8";
    private static final String USER_ACCEPT = "application/vnd.playground.profile+json; version=1.0; charset=UTF-8";
    private static final String VIDEO_POST_CONTENT_TYPE = "application/vnd.playground.video-description-update+json; version=1.0; charset=UTF-8";
    private static final String VIDEO_ACCEPT = "application/vnd.playground.video+json; version=1.0; charset=UTF-8";

    /**
     * Builds the Retrofit service at once; client and apiKey are only stored here.
     */
    public PlaygroundManager(String apiKey, FlambeHttpClient client, String url) {
        this.service = defaultService(apiKey, url);
        this.client = client;
        this.apiKey = apiKey;
    }

    /**
     * The Gson converter reads Date fields with DateTypeAdapter and Boolean fields with
     * BooleanTypeAdapter, so User.verified is parsed by the latter.
     */
    private PlaygroundService defaultService(final String apiKey, String url) {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                .create();
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(gson))
                .setLog(new RestAdapter.Log() {
                            @Override
                            public void log(String s) {
                                // At LogLevel.FULL, Retrofit sends each request and response line,
                                // headers and bodies included, to this method, which logs it at
                                // info level.
                                Timber.i(s);
                            }
                        }
                )
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setRequestInterceptor(
                        new RequestInterceptor() {

                            @Override
                            public void intercept(RequestFacade request) {
                                // Runs for every Retrofit request, so all four PlaygroundService
                                // calls carry the token; buildRequest adds it separately for the
                                // uploads.
                                request.addHeader("Authorization", "x-token " + apiKey);
                            }
                        }
                )
                .build();
        return restAdapter.create(PlaygroundService.class);
    }

    /**
     * Fetches the profile for userID with GET /profiles/{id}.
     */
    public Observable<User> getUser(final String userID) {
        return service.getUser(userID, USER_GET_CONTENT_TYPE, USER_ACCEPT);
    }

    /**
     * Wraps the single service in a PatchService, so the PATCH body holds a one-element services
     * list; the parameter hides the field, hence this.service.
     */
    public Observable<User> patchUser(final String userID, final Service service) {
        return this.service.patchUser(userID, new PatchService(service), USER_PATCH_CONTENT_TYPE, USER_ACCEPT);
    }

    /**
     * Posts the service identity to /profiles and emits the profile the server returns.
     */
    public Observable<User> findOrCreate(final Service user) {
        return this.service.findOrCreate(user, USER_POST_CONTENT_TYPE, USER_ACCEPT);
    }

    /**
     * Emits the metadata result only after both files have uploaded. cancel is handed to each
     * upload, and an error in any step ends the chain before the later steps run.
     */
    public Observable<FlambeVideo> uploadVideo(final User user, final VideoUpload upload, final Observable<Event> cancel, final PublishSubject<Integer> progressSubject) {
        return service.postMetaData(user.getProfileID(),
                upload.getMetadata(),
                VIDEO_POST_CONTENT_TYPE,
                VIDEO_ACCEPT).flatMap(new Func1<FlambeVideo, Observable<FlambeVideo>>() {
                    // The metadata response supplies the private URLs that the thumbnail and the
                    // video are PUT to.
                    @Override
                    public Observable<FlambeVideo> call(final FlambeVideo video) {
                        // upload thumbnail, then video
                        final File thumbnailFile = upload.getThumbnail();
                        // The thumbnail's progress runs from 0 to 10.
                        final Request thumbnailRequest = buildRequest(video.getThumbnail().getPrivateUrl(), thumbnailFile,
                                upload.getThumbnailContentType(), progressSubject, 0, 0.1);
                        // Because of flatMap, the video upload starts only after the thumbnail
                        // upload has emitted a response.
                        return client.uploadFile(thumbnailRequest, cancel).flatMap(new Func1<Response, Observable<Response>>() {
                            @Override
                            public Observable<Response> call(final Response thumbnailResponse) {
                                // thumbnail response succeeded
                                final File videoFile = upload.getVideo();
                                // The video's progress runs on from 10 to 100.
                                final Request videoRequest = buildRequest(video.getVideo().getPrivateUrl(), videoFile,
                                        upload.getVideoContentType(), progressSubject, 0.1, 0.9);
                                // thumbnailResponse is not read; reaching this point is all that
                                // the chain treats as thumbnail success.
                                return client.uploadFile(videoRequest, cancel);
                            }
                        }).map(new Func1<Response, FlambeVideo>() {
                            // Drops the video response and emits the FlambeVideo captured from the
                            // outer flatMap.
                            @Override
                            public FlambeVideo call(Response response) {
                                // upload success!
                                return video;
                            }
                        });
                    }
                }
        );
    }

    /**
     * Builds a PUT of the whole file carrying the token, the content type and a Content-Range that
     * covers every byte: for a 1000-byte file it is bytes 0-999/1000. start and percent place this
     * file's progress inside the shared 0–100 scale.
     */
    final Request buildRequest(String url, final File file, final MediaType contentType, final PublishSubject<Integer> progressSubject, final double start, final double percent) {
        return new Request.Builder()
                .url(url)
                .put(createCustomRequestBody(contentType, file, progressSubject, start, percent))
                .addHeader("Authorization", "x-token " + apiKey)
                .addHeader("Content-Type", contentType.toString())
                .addHeader("Content-Range", "bytes 0-" + (file.length() - 1) + "/" + file.length())
                .build();
    }


    /**
     * The body streams the file and reports progress after each chunk is written, so progress
     * tracks bytes handed to the sink, not bytes confirmed by the server.
     */
    private RequestBody createCustomRequestBody(final MediaType contentType, final File file, final PublishSubject<Integer> progressSubject, final double start, final double multFactor) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Taken from file.length(), the same source as the Content-Range total in
                // buildRequest.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Declared outside the try so that finally can close it even when the read loop
                // throws; it stays null if the file never opened.
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    // Each read moves up to 2048 bytes into buf and returns -1 at end of file;
                    // write then drains exactly those bytes, leaving buf empty for the next read.
                    for (long readCount, totalRead = 0; (readCount = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, readCount);
                        totalRead += readCount;

                        // pct = f*(read/total) + start. With f=0.9, start=0.1 and half the file
                        // sent, this is 0.45 + 0.1 = 0.55, which is reported as 55.
                        double pct =  multFactor * ((double) totalRead / (double) contentLength()) + start;
                        // Emits synchronously on the thread writing the body; Math.round turns
                        // 54.6 into 55 rather than 54.
                        progressSubject.onNext((int) Math.round(pct * 100));
                    }
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
            }
        };
    }
}
