/*
 * Downloads the raw get_video_info response for one video ID with OkHttp and exposes it as an
 * Observable. Each subscription creates a new client and makes one asynchronous call. It then
 * emits the whole body as bytes and completes, or fails with an IOException.
 */
package com.cyrotro.picplaypost.manager.youtube;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public class YouTubeVideoInfoApi {

    public static Observable<byte[]> getVideoInfo(final String videoId) {
        return Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(final Subscriber<? super byte[]> subscriber) {
                OkHttpClient client = new OkHttpClient();
                // The base URL can be overridden by a system property; the ID is appended
                // unencoded, so "abc" gives "...video_id=abc".
                String url = System.getProperty("picplaypost.youtube.videoinfo.url", "http://www.youtube.com/get_video_info?video_id=");
                String final_url = url + videoId;
                Request request = new Request.Builder()
                        .url(final_url)
                        .addHeader("User-Agent",
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_2) " +
                                        "AppleWebKit/537.4 (KHTML, like Gecko) " +
                                        "Chrome/22.0.1229.79 Safari/537.4")
                        .build();

                // enqueue returns at once and the callbacks run on OkHttp's own threads, so the
                // subscriber receives items off the subscribing thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override public void onFailure(Request request, IOException e) {
                        subscriber.onError(e);
                    }

                    @Override public void onResponse(Response response) throws IOException {
                        // A status outside 2xx becomes an IOException whose message includes the
                        // response description.
                        if (!response.isSuccessful()) {
                            subscriber.onError(new IOException("Unexpected code " + response));
                        } else {
                            subscriber.onNext(response.body().bytes());
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }
}
