/*
 * Builds the Retrofit client for GIPHY requests. A shared interceptor adds the caller's API key to
 * every request, a Gson converter turns the JSON into the model classes, and request lines are
 * logged under the GIPHY tag at BASIC level.
 */
package com.cyrotro.picplaypost.manager.giphy;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RequestInterceptor.RequestFacade;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

public class GiphyManager {
    public static final String TAG = "GIPHY";

    private GiphyManager() {
    }

    public static GiphyService defaultService(final String apiKey) {

        final RequestInterceptor interceptor = new RequestInterceptor() {
            @Override public void intercept(final RequestFacade facade) {
                // The captured key is added to each request, so GiphyService methods never take it
                // as a parameter.
                facade.addQueryParam("api_key", apiKey);
            }
        };

        // Maps snake_case JSON keys onto camelCase fields, so total_count fills totalCount.
        final Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();

        final RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(GiphyService.SERVICE_ENDPOINT)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(interceptor)
                .setLog(new AndroidLog(TAG))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        return adapter.create(GiphyService.class);
    }
}
