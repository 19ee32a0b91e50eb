/*
 * Signs in with Twitter and turns the session's numeric user id into a Service. getActiveSession
 * reuses the session manager's active session, or starts authorization through authClient. The
 * login result then comes back through the activity, and performOnActivityResult passes it to that
 * same client so the pending callback can fire. sessionIsOpen and logout go straight to the shared
 * Twitter session manager.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;

import com.cyrotro.flambesdk.playground.user.Service;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TwitterManager extends SocialManager {

    /**
     * One client per manager: authorize and onActivityResult must use the same instance, or the
     * pending authorization never completes.
     */
    TwitterAuthClient authClient = new TwitterAuthClient() ;

    public TwitterManager() {
        super("Twitter");
    }

    @Override
    public Observable<Service> performAuthentication(final Activity activity) {
        return getActiveSession(activity).map(new Func1<TwitterSession, Service>() {
            @Override
            public Service call(TwitterSession session) {
                // The user id is a number; String.valueOf gives its decimal text, e.g. 12345
                // becomes "12345".
                return Service.twitterService(String.valueOf(session.getUserId()));
            }
        });
    }

    @Override
    public void performOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        authClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean sessionIsOpen(final Activity activity) {
        return Twitter.getSessionManager().getActiveSession() != null;
    }

    @Override
    public void performLogout(Activity activity) {
        Twitter.logOut();
    }

    private Observable<TwitterSession> getActiveSession(final Activity activity) {
        TwitterSession activeSession = Twitter.getSessionManager().getActiveSession();
        // The active session is checked when getActiveSession is called, not on subscribe, so a
        // session opened in between is not seen.
        return (activeSession != null) ?
                Observable.just(activeSession) :
                Observable.create(new Observable.OnSubscribe<TwitterSession>() {
                    @Override
                    public void call(final Subscriber<? super TwitterSession> subscriber) {
                        // Authorization may open a login screen; success emits the session and
                        // completes, and failure passes the TwitterException on unchanged.
                        authClient.authorize(activity, new Callback<TwitterSession>() {
                            @Override
                            public void success(Result<TwitterSession> result) {
                                subscriber.onNext(result.data);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void failure(TwitterException e) {
                                subscriber.onError(e);
                            }
                        });
                    }
                });
    }
}
