/*
 * Fetches the explorer feed over HTTP with Retrofit and Gson and hands the results out as RxJava
 * Observables. The constructor builds one RestAdapter and a service proxy that both public methods
 * share. Each call returns a request Observable for one fixed JSON path, and the new-info call
 * unwraps its top-level envelope before emitting.
 */
package com.cyrotro.picplaypost.manager.explorer;

import com.cyrotro.picplaypost.manager.explorer.model.FeaturedItems;
import com.cyrotro.picplaypost.manager.explorer.model.Featurednewinfo;
import com.cyrotro.picplaypost.manager.explorer.model.Featurednewinfo_;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class ExplorerApi {

    private ExplorerService service;

    /**
     * The endpoint is read from the picplaypost.explorer.url system property once, at
     * construction, falling back to a built-in default; later property changes do not reach an
     * existing instance. Request logs go to Timber at info level with BASIC detail.
     */
    public ExplorerApi() {
        Gson gson = new GsonBuilder()
                .create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("picplaypost.explorer.url", "https://s3-us-west-1.amazonaws.com/feed.example"))
                .setConverter(new GsonConverter(gson))
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Timber.i(message);
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        service = restAdapter.create(ExplorerService.class);

    }

    public Observable<FeaturedItems> searchFeatureItems() {
        return service.searchExplorer();
    }

    public Observable<Featurednewinfo_> searchFeatureNewInfo() {
        return service.searchExplorerNewInfo().map(new Func1<Featurednewinfo, Featurednewinfo_>() {
            @Override
            public Featurednewinfo_ call(Featurednewinfo featurednewinfo) {
                // Emits the inner object, or null when the response has no featurednewinfo key.
                return featurednewinfo.getFeaturednewinfo();
            }
        });
    }

    /**
     * Package-private, so only this package sees the Retrofit interface; each path is joined to
     * the endpoint.
     */
    interface ExplorerService {

        @GET("/featuresitems.json")
        Observable<FeaturedItems> searchExplorer();
        @GET("/featuresitemsnew.json")
        Observable<Featurednewinfo> searchExplorerNewInfo();
    }
}
