/*
 * Ties social sign-in to a Playground backend user and keeps the result as a Session. A Playground
 * is built for the live or the staging API. authenticateOrConnect first restores a user saved in
 * the activity's preferences. With no stored user it signs in through the chosen social manager
 * and finds or creates the backend user; otherwise it connects the service to the restored user.
 * The resulting user is stored, wrapped in a new activeSession and emitted, and errors are turned
 * into FlambeSDKException. The host Activity must forward onActivityResult so the social managers
 * receive the results.
 */
package com.cyrotro.flambesdk.playground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.social.AnonymousManager;
import com.cyrotro.flambesdk.social.FacebookManager;
import com.cyrotro.flambesdk.social.SocialManager;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.flambesdk.social.TwitterManager;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.google.gson.Gson;

import retrofit.RetrofitError;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class Playground {
    /**
     * Each base URL can be overridden by a system property; live and stage hand one of them to the
     * PlaygroundManager.
     */
    private static final String LIVE = System.getProperty("picplaypost.playground.url", "https://api.playground.example");
    private static final String STAGING = System.getProperty("picplaypost.playground.staging.url", "https://staging-api.playground.example");
    private static final String TAG = "Playground";
    private SocialManager facebookManager;
    private SocialManager twitterManager;
    private SocialManager anonymousManager;
    PlaygroundManager playgroundManager;
    /**
     * At the start of each authenticateOrConnect this is set to the restored session, which may be
     * null. It is replaced by a new Session once a user is emitted.
     */
    Session activeSession;

    public static Playground live(String apiKey) {
        return new Playground(apiKey, LIVE);
    }

    public static Playground stage(String apiKey) {
        return new Playground(apiKey, STAGING);
    }

    private Playground(String apiKey, String url) {
        playgroundManager = new PlaygroundManager(apiKey, new FlambeHttpClient(), url);
        facebookManager = new FacebookManager();
        twitterManager = new TwitterManager();
        anonymousManager = new AnonymousManager();
    }

    public Session getActiveSession() {
        return activeSession;
    }

    /**
     * Restores the stored session and connects the provided service to its user, or
     * authenticates with the provided service if no session is stored.
     *
     * @param socialService Social service for which to attempt login.
     * @return an {@link rx.Observable} that represents the Session.
     */
    public Observable<Session> authenticateOrConnect(final Activity activity, final SocialService socialService) {
        Observable<User> userObservable;
        // Restoring first means a stored user skips a fresh sign-in and only has the service
        // connected.
        activeSession = restore(activity);
        if (activeSession == null) {
            Log.v(TAG, "User not logged in, authenticating using " + socialService);
            userObservable = authenticate(activity, socialService)
                    .flatMap(new Func1<Service, Observable<User>>() {
                        @Override
                        public Observable<User> call(Service service) {
                            return playgroundManager.findOrCreate(service);
                        }
                    });
        } else {
            Log.v(TAG, "User already logged in, connecting " + socialService + " to user");
            userObservable = activeSession.connect(activity, socialService);
        }
        // doOnNext runs before map, so the Session returned is the one just built for this user,
        // and the user is stored again on each emission.
        return mapError(userObservable
                        .doOnNext(new Action1<User>() {
                            @Override
                            public void call(User user) {
                                Log.d(TAG, "User authenticated " + user.toString());
                                store(user, activity);
                                activeSession = new Session(Playground.this, user);
                            }
                        }).map(new Func1<User, Session>() {
                    @Override
                    public Session call(User user) {
                        return activeSession;
                    }
                })

        );
    }

    /**
     * Resolves the manager for the service and runs its sign-in, yielding the service account. An
     * unsupported service ends in the error from socialManager.
     */
    final Observable<Service> authenticate(final Activity activity, SocialService service) {
        return socialManager(service).flatMap(new Func1<SocialManager, Observable<Service>>() {
            @Override
            public Observable<Service> call(SocialManager socialManager) {
                return socialManager.authenticate(activity);
            }
        });
    }

    final Observable<SocialManager> socialManager(SocialService service) {
        Observable<SocialManager> socialManagerObservable;
        // FACEBOOK and TWITTER get their own managers, while RENREN, MMS and SINA_WEIBO share the
        // anonymous one. Any other value becomes an error Observable wrapping an
        // IllegalArgumentException instead of a thrown exception.
        switch (service) {
            case FACEBOOK:
                socialManagerObservable = Observable.just(facebookManager);
                break;
            case TWITTER:
                socialManagerObservable = Observable.just(twitterManager);
                break;
            case RENREN:
            case MMS:
            case SINA_WEIBO:
                socialManagerObservable = Observable.just(anonymousManager);
                break;
            default:
                socialManagerObservable = Observable.error(FlambeSDKException.sessionException(new IllegalArgumentException("LoginService: "
                        + service + " is not supported")));
                break;
        }
        return socialManagerObservable;
    }

    /**
     * Passes each result unchanged to all three managers; the host Activity must call this from
     * its own onActivityResult.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        facebookManager.onActivityResult(activity, requestCode, resultCode, data);
        twitterManager.onActivityResult(activity,requestCode,resultCode,data);
        anonymousManager.onActivityResult(activity,requestCode,resultCode,data);
    }


    final void store(User user, Activity activity) {
        // Activity.getPreferences is scoped to the activity's class, so restore only finds a user
        // that was stored from the same activity class.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The whole User is saved as JSON under the key User, replacing any earlier one.
        editor.putString("User", new Gson().toJson(user));
        editor.commit();
    }

    private Session restore(Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        User user = new Gson().fromJson(preferences.getString("User", ""), User.class);
        // A null result from Gson is treated as no stored session.
        if (user != null) {
            return new Session(this, user);
        } else {
            return null;
        }
    }


    /**
     * Binds a user to its Playground and carries the pause, resume and cancel events for that
     * user's uploads.
     */
    public static class Session {
        final Playground playground;
        User user;
        /**
         * A BehaviorSubject replays its latest event to each new subscriber of
         * event.asObservable(), so an event sent before subscription is still delivered.
         */
        private BehaviorSubject<Event> event;

        Session(Playground playground, User user) {
            this.playground = playground;
            this.user = user;
            this.event = BehaviorSubject.create();
        }

        public Observable<FlambeVideo> uploadVideo(final VideoUpload videoUpload, final PublishSubject<Integer> progressEvent) {
            // Each upload of this session receives the same event stream that pauseUpload,
            // resumeUpload and cancelUpload feed.
            return playground.playgroundManager.uploadVideo(user, videoUpload, event.asObservable(), progressEvent);

        }

        /**
         * Connects an additional social service to the user. If the user is not yet connected
         * or the service session is not open, the user is patched, falling back to
         * find-or-create when the user is not found.
         *
         * @param socialService Social service to be connected
         * @return an Observable of the connected user.
         */
        public Observable<User> connect(final Activity activity, final SocialService socialService) {
            return playground.authenticate(activity, socialService)
                    .flatMap(new Func1<Service, Observable<User>>() {
                        @Override
                        public Observable<User> call(final Service service) {
                            // The manager is looked up again so its session state can be checked
                            // after sign-in.
                            return playground.socialManager(socialService)
                                    .flatMap(new Func1<SocialManager, Observable<User>>() {
                                        @Override
                                        public Observable<User> call(SocialManager socialManager) {
                                            // A user already connected to the service, with an
                                            // open service session, is returned as is, with no
                                            // backend call.
                                            if (user.isConnectedTo(service)
                                                    && socialManager.sessionIsOpen(activity)) {
                                                return Observable.just(user);
                                            } else {
                                                return playground.playgroundManager.patchUser(user.getProfileID(), service)
                                                        .onErrorResumeNext(new Func1<Throwable, Observable<? extends User>>() {
                                                            @Override
                                                            public Observable<? extends User> call(Throwable throwable) {
                                                                // Only a 404 from the patch falls back to finding or
                                                                // creating a user from the service; every other
                                                                // error passes through unchanged.
                                                                if (throwable instanceof RetrofitError
                                                                        && ((RetrofitError) throwable).getResponse().getStatus() == 404) {
                                                                    return playground.playgroundManager.findOrCreate(service);
                                                                }
                                                                return Observable.error(throwable);
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        }
                    });
        }

        public void pauseUpload() {
            this.event.onNext(Event.pause());
        }

        public void resumeUpload() {
            this.event.onNext(Event.resume());
        }

        public void cancelUpload() {
            this.event.onNext(Event.cancel());
        }
    }

    /**
     * FlambeSDKException errors pass through, and anything else is wrapped as apiException, so
     * every error reaching callers of authenticateOrConnect is a FlambeSDKException.
     */
    private <T> Observable<T> mapError(Observable<T> obs) {
        return obs.onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                if (throwable instanceof FlambeSDKException) {
                    return Observable.error(throwable);
                } else {
                    return Observable.error(FlambeSDKException.apiException(throwable));
                }
            }
        });
    }

}
