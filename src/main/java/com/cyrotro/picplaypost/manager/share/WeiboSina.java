/*
 * Hands a video or image to the Sina Weibo app. share() stores the media path and returns an
 * Observable; on subscription it either opens the Weibo authorization screen with request code 505
 * when the access token has expired, or calls startAppWithImage directly. After a successful
 * authorization, onActivityResult pushes into sharePublishSubject, and the constructor's
 * subscriber then calls startAppWithImage with the stored path. startAppWithImage either opens the
 * Weibo app with a guide toast or sends the file through an ACTION_SEND intent.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.chinasdk.sina_weibo.SinaWeiboApi;
import com.cyrotro.chinasdk.sina_weibo.ui.AuthCodeActivity;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.utils.VideoUtils;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class WeiboSina extends Share {

    public static final String NAME = "WeiboSina";
    /**
     * Gives the anonymous callbacks a plain name for this instance, so they can reach its activity
     * and methods.
     */
    WeiboSina self = this;
    SinaWeiboApi sinaWeiboApi = PicPlayPostModule.getInstance()
            .createSinaWeiboApi();
    /**
     * Set on every share call and read later by startAppWithImage, which may run only after
     * authorization returns; a newer share call replaces it.
     */
    private String mediaPath;
    /**
     * Carries a successful authorization result from onActivityResult to the subscriber registered
     * in the constructor.
     */
    private PublishSubject<Integer> sharePublishSubject = PublishSubject.create();

    public WeiboSina(Activity activity) {
        super(activity, NAME, "com.sina.weibo", true, true);
        // Subscribed once per instance, so a deferred launch needs no new subscription; errors are
        // only logged.
        sharePublishSubject.subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override public void call(Integer integer) {
                        startAppWithImage(self.activity);
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                        Timber.e(throwable, "");
                    }
                });
    }

    @Override public boolean isExternalShare() {
        return true;
    }

    @Override public Observable<Event> shareVideo(String videoPath) {
        return share(videoPath);
    }

    @Override public Observable<Event> shareImage(String imgPath) {
        return share(imgPath);
    }

    /**
     * Emits SHARED right after starting an activity, not when the user finishes posting; with an
     * expired token the real launch waits for onActivityResult.
     */
    private Observable<Event> share(String path) {
        mediaPath = path;
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Share.Event> subscriber) {
                // The token is checked when the Observable is subscribed, not when share() is
                // called.
                if (sinaWeiboApi.isAccessTokenExpired(self.activity.getApplicationContext())) {
                    Intent intent = new Intent(self.activity.getApplicationContext(),
                            AuthCodeActivity.class);
                    self.activity.startActivityForResult(intent, 505);
                } else {
                    startAppWithImage(self.activity);
                }

                subscriber.onNext(Share.Event.SHARED);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override public boolean canHandleImage() {
        return false;
    }

    @Override
    public Observable<Event> shareLink(String link, String title, boolean isVideo) {
        return Observable.empty();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 505 is the request code used when launching the Weibo authorization screen
        if (resultCode == Activity.RESULT_OK && requestCode == 505) {
            // This triggers startAppWithImage through the constructor's subscription; a cancelled
            // result or any other request code does nothing.
            sharePublishSubject.onNext(505);
            sharePublishSubject.onCompleted();
        }
    }

    final void startAppWithImage(Activity activity) {
        // When VideoUtils.canExtractFrame accepts the path, no file is attached: Weibo's launch
        // intent is opened and the toast guides the user.
        if (VideoUtils.canExtractFrame(mediaPath)) {
            Toast.makeText(activity, activity.getText(R.string.toast_weibosina_guide),
                    Toast.LENGTH_LONG).show();
            Intent intentWeibo =
                    activity.getPackageManager().getLaunchIntentForPackage(packageName);
            activity.startActivity(intentWeibo);
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            // Sends the file as a file URI with read permission, limited to the Weibo package by
            // setPackage.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaPath)));
            share.setType("image/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setPackage(packageName);
            activity.startActivity(share);
        }
    }
}
