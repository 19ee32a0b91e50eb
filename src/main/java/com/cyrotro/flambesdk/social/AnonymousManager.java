/*
 * Authenticates without any outside account by keeping a randomly generated identity in the
 * activity's private preferences. Authentication restores the stored Service, or creates one from
 * a random UUID and stores it, then emits it once. sessionIsOpen only checks that a stored one
 * exists, and logout removes the key, so the next authentication makes a new identity.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrotro.flambesdk.playground.user.Service;
import com.google.gson.Gson;

import java.util.UUID;

import rx.Observable;
import rx.Subscriber;

public class AnonymousManager extends SocialManager {

    static final String TAG = AnonymousManager.class.getSimpleName();

    public AnonymousManager() {
        super(TAG);
    }

    @Override
    protected Observable<Service> performAuthentication(final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<Service>() {
            @Override
            public void call(Subscriber<? super Service> subscriber) {
                // Runs on each subscription, so the stored identity is read afresh every time.
                Service service = restore(activity);
                if (service == null) {
                    Log.d(TAG, "No AnonymousService stored, creating one");
                    service = Service.anonymousService(UUID.randomUUID().toString());
                    store(service, activity);
                }
                subscriber.onNext(service);
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public boolean sessionIsOpen(final Activity activity) {
        return restore(activity) != null;
    }

    @Override
    protected void performLogout(Activity activity) {
        // Must remove the same "AnonymousService" key that store writes, or the old identity would
        // be restored.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.remove("AnonymousService");
        editor.apply();
    }

    /**
     * No outside login screen is used, so there is no result to forward.
     */
    @Override
    protected void performOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * getPreferences is scoped to this activity's class, so an identity stored from one activity
     * is not seen from another. apply writes to disk in the background.
     */
    final void store(Service service, Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AnonymousService", new Gson().toJson(service));
        editor.apply();
    }

    final Service restore(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // A null result is what performAuthentication and sessionIsOpen read as no stored
        // identity.
        return (new Gson()).fromJson(prefs.getString("AnonymousService", ""), Service.class);
    }

}
