/*
 * Declares the GIPHY search and trending calls as Observables; Retrofit appends each path to
 * SERVICE_ENDPOINT, so trending(10) requests .../trending?limit=10.
 */
package com.cyrotro.picplaypost.manager.giphy;

import com.cyrotro.picplaypost.manager.giphy.models.GiphyResult;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface GiphyService {
    String SERVICE_ENDPOINT = System.getProperty("picplaypost.giphy.url", "https://api.giphy.com/v1/gifs");

    @GET("/search")
    Observable<GiphyResult> search(@Query("q") String keyword, @Query("limit") int limit);

    @GET("/trending")
    Observable<GiphyResult> trending(@Query("limit") int limit);
}
