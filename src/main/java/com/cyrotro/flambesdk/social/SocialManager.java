/*
 * Base for sign-in providers, where each public method passes through to an abstract hook the
 * subclass supplies. authenticate wraps the subclass observable so any error is logged under TAG
 * and replaced by a FlambeSDKException session error that carries the cause.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.user.Service;

import rx.Observable;
import rx.functions.Func1;

public abstract class SocialManager {

    /**
     * Set by the subclass constructor and used both here and by subclasses for logging.
     */
    protected String TAG;

    protected SocialManager(String tag) {
        TAG = tag;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        performOnActivityResult(activity, requestCode, resultCode, data);
    }

    public Observable<Service> authenticate(final Activity activity) {
        return mapError(performAuthentication(activity));
    }

    public void logout(final Activity activity) {
        performLogout(activity);
    }

    public abstract boolean sessionIsOpen(final Activity activity);

    /**
     * Only the error path changes; values and completion pass through untouched.
     */
    private <T> Observable<T> mapError(Observable<T> sessionObservable) {
        return sessionObservable.onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                // Some throwables carry no message, and Log.e rejects a null one.
                Log.e(TAG, String.valueOf(throwable.getMessage()));
                return Observable.error(FlambeSDKException.sessionException(throwable));
            }
        });
    }

    protected abstract Observable<Service> performAuthentication(Activity activity);

    protected abstract void performLogout(Activity activity);

    protected abstract void performOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
