/*
 * Declares the Retrofit endpoints that PlaygroundManager calls. Each returns an Rx Observable and
 * takes its Content-Type and Accept values as header parameters, so callers choose them per
 * request.
 */
package com.cyrotro.flambesdk.playground;

import com.cyrotro.flambesdk.playground.user.PatchService;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;

import java.util.Map;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

public interface PlaygroundService {

    /**
     * {id} is replaced with the id argument, a profile ID.
     */
    @GET("/profiles/{id}")
    Observable<User> getUser(@Path("id") String id, @Header("Content-Type") String contentType, @Header("Accept") String accept);

    @POST("/profiles")
    Observable<User> findOrCreate(@Body Service service, @Header("Content-Type") String contentType, @Header("Accept") String accept);

    @PATCH("/profiles/{id}")
    public Observable<User> patchUser(@Path("id") String id, @Body PatchService service, @Header("Content-Type") String contentType, @Header("Accept") String accept);

    /**
     * Posts free-form video metadata to the profile's path; Gson writes the map as a JSON object,
     * and the response is read as a FlambeVideo.
     */
    @POST("/profiles/{id}")
    public Observable<FlambeVideo> postMetaData(@Path("id") String id, @Body Map<String, Object> metadata, @Header("Content-Type") String contentType, @Header("Accept") String accept);

}
