/*
 * Wraps Instagram's REST API for the feed player as Retrofit Observables over one endpoint. Each
 * public method calls one InstagramService route and maps its JSON to a small result: the post's
 * author and media id from oEmbed, the liker count and whether the signed-in user is among the
 * likers, the follow status, or an HTTP status. Calls made after sign-in need the access token
 * that authenticateUser's Intent or the sign-in Activity delivers, and the likers check also needs
 * the Data from getSelf.
 */
package com.cyrotro.instagramsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.instagramsdk.model.self.Data;
import com.cyrotro.instagramsdk.model.self.SelfProfile;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;
import rx.functions.Func1;

/**
 * Instagram REST client of the feed player: implicit OAuth sign-in, the signed-in user, a post
 * found by its URL (oEmbed), its likers, like/unlike, and follow state/follow/unfollow of its
 * author (API v1). The endpoint is the system property picplaypost.instagram.url.
 */
public class InstagramApi {

    /**
     * Sent as client_id in the sign-in URL.
     */
    public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static final String REDIRECT_URI = "http://www.redirect.example/instagram";

    /**
     * Read once in the constructor; both the Retrofit routes and the sign-in URL use it, so they
     * point at the same server.
     */
    private final String endpoint;
    private InstagramService service;

    /**
     * The post shown in the feed player: its author, its media id, and whether the signed-in user
     * follows the author.
     */
    public static class InstagramProfile {
        public String userId;
        public String mediaId;
        /**
         * getPostProfileByOrginalUrl leaves it false.
         */
        public boolean doIFollowThisPost;
    }

    public static class InstagramLikers {
        public boolean doILikeThisPost;
        /**
         * Boxed, so it stays null until likersAttributeToThisPost fills it.
         */
        public Integer countOfLikersToThisPost;

        public InstagramLikers() {
        }
    }

    public InstagramApi() {
        endpoint = System.getProperty("picplaypost.instagram.url", "https://api.instagram.com");
        // Gson converts the JSON answers, which lets routes return either SelfProfile or a raw
        // JsonObject.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        service = restAdapter.create(InstagramService.class);
    }

    /**
     * Emits an Intent with the extra TOKEN when a token is stored in PREFERENCE_INSTAGRAM, else the
     * sign-in Activity's Intent with the extra LOGIN_URL; that Activity answers TOKEN (the access
     * token, or "DIDNOTLOGIN" when the user refuses).
     */
    public Observable<Intent> authenticateUser(Context context) {
        // A stored token is reused without checking it against the server, and the refusal marker
        // is treated the same as having no token.
        String token = context.getSharedPreferences("PREFERENCE_INSTAGRAM", Context.MODE_PRIVATE).getString("INSTAGRAM_TOKEN", "");
        if (token.length() > 0 && !token.contentEquals("DIDNOTLOGIN")) {
            return Observable.just(new Intent().putExtra("TOKEN", token));
        }
        // The redirect URI is encoded so it stays a single query value; response_type=token asks
        // for the token in the redirect instead of a code.
        String loginUrl = endpoint + "/oauth/authorize?client_id=" + CLIENT_ID
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&response_type=token";
        return Observable.just(new Intent(context, InstagramLoginActivity.class).putExtra("LOGIN_URL", loginUrl));
    }

    public Observable<SelfProfile> getSelf(String token) {
        return service.getSelf(token);
    }

    public Observable<InstagramProfile> getPostProfileByOrginalUrl(String postUrl) {
        return service.getOembed(postUrl).map(new Func1<JsonObject, InstagramProfile>() {
            @Override
            public InstagramProfile call(JsonObject oembed) {
                InstagramProfile profile = new InstagramProfile();
                // Both ids are read with getAsString, so numeric JSON ids are accepted as well as
                // quoted ones.
                profile.userId = oembed.get("author_id").getAsString();
                profile.mediaId = oembed.get("media_id").getAsString();
                return profile;
            }
        });
    }

    public Observable<Boolean> doIFollowThis(String userId, Data self, String token) {
        return service.getRelationship(userId, token).map(OUTGOING_FOLLOWS);
    }

    public Observable<InstagramLikers> likersAttributeToThisPost(String mediaId, final Data self, String token) {
        return service.getLikes(mediaId, token).map(new Func1<JsonObject, InstagramLikers>() {
            @Override
            public InstagramLikers call(JsonObject likes) {
                InstagramLikers likers = new InstagramLikers();
                // The count is the length of the returned data array, e.g. three liker objects
                // give 3.
                likers.countOfLikersToThisPost = likes.getAsJsonArray("data").size();
                for (JsonElement user : likes.getAsJsonArray("data")) {
                    // The flag stays true once any liker's id equals the signed-in user's id.
                    likers.doILikeThisPost |= user.getAsJsonObject().get("id").getAsString().equals(self.getId());
                }
                return likers;
            }
        });
    }

    public Observable<Integer> iLikeThis(String mediaId, String token) {
        return service.like(mediaId, token).map(STATUS);
    }

    public Observable<Integer> iUnLikeThis(String mediaId, String token) {
        return service.unlike(mediaId, token).map(STATUS);
    }

    /**
     * action is "follow" or "unfollow"; emits whether the user follows the author afterwards.
     */
    public Observable<Boolean> doFollowingForThisPost(String action, String userId, String token) {
        // The relationship POST answers with the new status, which OUTGOING_FOLLOWS reads just as
        // it does for the GET.
        return service.setRelationship(userId, action, token).map(OUTGOING_FOLLOWS);
    }

    private static final Func1<JsonObject, Boolean> OUTGOING_FOLLOWS = new Func1<JsonObject, Boolean>() {
        @Override
        public Boolean call(JsonObject relationship) {
            // Only an outgoing_status of exactly "follows" gives true; any other value gives
            // false.
            return "follows".equals(relationship.getAsJsonObject("data").get("outgoing_status").getAsString());
        }
    };

    private static final Func1<Response, Integer> STATUS = new Func1<Response, Integer>() {
        @Override
        public Integer call(Response response) {
            // Retrofit reports non-2xx answers as errors, so the emitted code is a success status.
            return response.getStatus();
        }
    };

    /**
     * Retrofit builds the implementation from these annotations; each path is appended to the
     * endpoint, and the token travels as a query parameter on GET and DELETE and as a form field
     * on POST.
     */
    interface InstagramService {

        @GET("/v1/users/self")
        Observable<SelfProfile> getSelf(@Query("access_token") String token);

        @GET("/oembed")
        Observable<JsonObject> getOembed(@Query("url") String url);

        @GET("/v1/users/{id}/relationship")
        Observable<JsonObject> getRelationship(@Path("id") String userId, @Query("access_token") String token);

        @FormUrlEncoded
        @POST("/v1/users/{id}/relationship")
        Observable<JsonObject> setRelationship(@Path("id") String userId, @Field("action") String action,
                                               @Field("access_token") String token);

        @GET("/v1/media/{id}/likes")
        Observable<JsonObject> getLikes(@Path("id") String mediaId, @Query("access_token") String token);

        @FormUrlEncoded
        @POST("/v1/media/{id}/likes")
        Observable<Response> like(@Path("id") String mediaId, @Field("access_token") String token);

        @DELETE("/v1/media/{id}/likes")
        Observable<Response> unlike(@Path("id") String mediaId, @Query("access_token") String token);
    }
}
