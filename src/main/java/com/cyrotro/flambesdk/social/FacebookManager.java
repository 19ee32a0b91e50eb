/*
 * Signs in with Facebook and turns the user's id into a Service. getActiveSession reuses an open
 * active session, or clears a stale one and opens a new session that may show the login screen.
 * Its session is flatMapped into getFacebookUser, whose "me" request yields the GraphUser whose id
 * is mapped. The login result comes back through the activity, so performOnActivityResult must
 * pass it to the active session for the open callback to fire.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.cyrotro.flambesdk.playground.user.Service;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class FacebookManager extends SocialManager {

    public FacebookManager() {
        super("Facebook");
    }

    @Override
    public Observable<Service> performAuthentication(final Activity activity) {
        Log.d(TAG, "Authenticate - Facebook");
        // Each step emits at most one value, so the chain yields a single Service or an error,
        // which the base class converts.
        return getActiveSession(activity).flatMap(new Func1<Session, Observable<? extends GraphUser>>() {
            @Override
            public Observable<GraphUser> call(Session session) {
                return getFacebookUser(session);
            }
        }).map(new Func1<GraphUser, Service>() {
            @Override
            public Service call(GraphUser graphUser) {
                return Service.facebookService(graphUser.getId());
            }
        });
    }

    @Override
    public boolean sessionIsOpen(final Activity activity) {
        return (Session.getActiveSession() != null && Session.getActiveSession().isOpened());
    }

    @Override
    public void performLogout(Activity activity) {
        Session session = Session.getActiveSession();
        // Skips the call when there is no session or it is already closed; closing also clears the
        // cached token, so the next login cannot reuse it.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    private Observable<Session> getActiveSession(final Activity activity) {
        Observable<Session> sessionObservable ;
        // An open session is emitted at once, without prompting the user.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            Log.d(TAG, "Session was open - " + Session.getActiveSession());
            sessionObservable = Observable.just(Session.getActiveSession());
        } else {
            // Runs when getActiveSession is called, not on subscribe, so a stale session is
            // cleared even if the observable is never subscribed.
            performLogout(activity);
            sessionObservable = Observable.create(new Observable.OnSubscribe<Session>() {
                @Override
                public void call(final Subscriber<? super Session> subscriber) {
                    // Passing true lets the SDK show its login UI; the callback may fire several
                    // times as the state changes.
                    Session.openActiveSession(activity, true, new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (exception == null) {
                                Log.d(TAG, "Session opened - " + state + " - " + session);
                                // Callbacks for states that are not yet open are ignored without
                                // completing, so the subscriber waits for a later callback.
                                if (state.isOpened()) {
                                    subscriber.onNext(session);
                                    subscriber.onCompleted();
                                }
                            } else {
                                Log.e(TAG, "Failed top open session " + exception.toString());
                                subscriber.onError(exception);
                            }
                        }
                    });
                }

            });
        }
        return sessionObservable;
    }

    final Observable<GraphUser> getFacebookUser(final Session session) {
        return Observable.create(new Observable.OnSubscribe<GraphUser>() {
            @Override
            public void call(final Subscriber<? super GraphUser> subscriber) {
                // The "me" request runs in the background, and its callback either emits the user
                // and completes or fails with the request error's exception.
                final RequestAsyncTask requestAsyncTask = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser graphUser, Response response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            Log.v(TAG, graphUser.toString());
                            subscriber.onNext(graphUser);
                            subscriber.onCompleted();
                        } else {
                            Log.d(TAG, error.toString());
                            subscriber.onError(error.getException());
                        }
                    }
                }).executeAsync();
                // Unsubscribing cancels the background task, so a dropped subscriber does not keep
                // the request running.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        requestAsyncTask.cancel(true);
                    }
                }));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void performOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forwarding is skipped when no session exists, since there is nothing to finish.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }
}
