/*
 * Calls the YouTube Data API v3 through a Retrofit REST adapter and returns RxJava Observables.
 * Wrapper builds one YouTubeService the first time Wrapper.instance is used. That service uses
 * Gson with a Date adapter and an interceptor that adds the API key to every request. searchVideos
 * and queryVideosStatistics fix most query parameters and wrap each parsed response in an
 * Optional.
 */
package com.cyrotro.picplaypost.manager.youtube;

import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.cyrotro.picplaypost.manager.youtube.statisticmodel.VideoStatistics;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class YouTubeApi {

    public static final String KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * The base URL can be overridden through a system property, read once when the class is
     * initialized.
     */
    private static final String END_POINT = System.getProperty("picplaypost.youtube.url", "https://www.googleapis.com");

    interface YouTubeService {

        @GET("/youtube/v3/search") Observable<Videos> searchVideos(
                @Query("part") String part,
                @Query("type") String type,
                @Query("videoDefinition") String videoDefinition,
                @Query("videoDuration") String videoDuration,
                @Query("videoSyndicated") String videoSyndicated,
                @Query("videoEmbeddable") String videoEmbeddable,
                @Query("videoDimension") String videoDimension,
                @Query("q") String query,
                @Query("maxResults") int maxResults
        );

        @GET("/youtube/v3/videos") Observable<VideoStatistics> queryVideosStatistics(
                @Query("part") String part,
                @Query("id") String videosIdCommaSeparated,
                @Query("items") String items
        );
    }

    static final class Wrapper {
        /**
         * JVM class initialization builds the adapter once, on first access, without explicit
         * locking.
         */
        static final YouTubeService instance = make().create(YouTubeService.class);

        private Wrapper() {
        }

        private static RestAdapter make() {

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override public void intercept(RequestFacade request) {
                    // Adds the key as a query parameter to every request made through this
                    // adapter, so callers never pass it.
                    request.addQueryParam("key", KEY);
                }
            };

            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(END_POINT)
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(new GsonConverter(gson));

            return builder.build();
        }
    }

    public static Observable<Optional<Videos>> searchVideos(String query, int maxResults) {
        // Fixed filters: snippet part, videos only, any definition, short duration, and only
        // syndicated, embeddable 2d videos; only the query text and maxResults vary.
        return Wrapper.instance.searchVideos(
                "snippet",
                "video",
                "any",
                "short",
                "true",
                "true",
                "2d",
                query,
                maxResults
        ).map(new Func1<Videos, Optional<Videos>>() {
            @Override
            public Optional<Videos> call(Videos videos) {
                // A null parsed body becomes Optional.absent(), so subscribers never get a null
                // item.
                return Optional.fromNullable(videos);
            }
        });
    }

    /**
     * Several IDs joined by commas, such as "a1,b2", are fetched in one request that returns
     * snippet and statistics.
     */
    public static Observable<Optional<VideoStatistics>> queryVideosStatistics(String videoIdComaSeparated) {
        return Wrapper.instance.queryVideosStatistics(
                "snippet,statistics",
                videoIdComaSeparated,
                "items")
                .map(new Func1<VideoStatistics, Optional<VideoStatistics>>() {
                    @Override
                    public Optional<VideoStatistics> call(VideoStatistics videoStatistics) {
                        return Optional.fromNullable(videoStatistics);
                    }
                });
    }
}
