/*
 * Shares images and video links to RenRen through an SDK api object, first asking for a caption in
 * an AlertDialog. The constructor wires three PublishSubjects whose subscribers run on the main
 * thread: a video URL opens the video dialog, an image path opens the image dialog, and an Intent
 * is started from the activity. shareLink and shareImage create the SDK api on first use, swap in
 * a fresh shareStream, push their payload, and return that stream. The dialog buttons later end
 * the stream with SHARED, CANCELED or an error. The video dialog reads flambeVideo, which only
 * getVideoUrl sets, so getVideoUrl must have emitted before its OK button is used.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.chinasdk.renren.RenRenSDKApi;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.PicPlayPostModule;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class RenRen extends PlaygroundShare {
    /**
     * Passed to the superclass as this share's name.
     */
    public static final String NAME = "RenRen";
    private final String tag = RenRen.class.getSimpleName();
    /**
     * Stays null until shareLink or shareImage first runs, then is built from the application
     * context and reused; both dialogs call it, so one of those methods must run first.
     */
    RenRenSDKApi renRenSDKApi = null;
    /**
     * Lets the anonymous intent subscriber reach this instance's activity.
     */
    RenRen self = this;
    /**
     * Last video emitted through getVideoUrl; videoDialogBuilder takes its thumbnail's public URL
     * for the post.
     */
    FlambeVideo flambeVideo;
    /**
     * A URL pushed here is handled on the main thread by building and showing the video caption
     * dialog.
     */
    PublishSubject<String> videoPublishSubject;

    /**
     * A file path pushed here is handled on the main thread by wrapping it in a File and showing
     * the image caption dialog.
     */
    PublishSubject<String> imagePublishSubject;

    /**
     * An Intent pushed here is started from the activity on the main thread.
     */
    private PublishSubject<Intent> shareLinkPublishSubject;

    /**
     * The result of the current share: SHARED once the post went out, CANCELED from the dialog.
     */
    PublishSubject<Share.Event> shareStream = PublishSubject.create();

    public RenRen(Activity activity, Playground playground) {
        super(activity, NAME, SocialService.RENREN, playground);
        // Records the external package name that ExternalIntentShare also uses for RenRen.
        packageName = ExternalIntentShare.PACKAGE_NAME_RENREN;

        videoPublishSubject = PublishSubject.create();
        // subscribeOn and observeOn on the main thread let the dialog be built and shown on the UI
        // thread wherever onNext is called; the empty error handler keeps an error from being
        // rethrown as OnErrorNotImplementedException.
        videoPublishSubject.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<String>() {
                @Override public void call(String url) {
                    videoDialogBuilder(url).create().show();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
        imagePublishSubject = PublishSubject.create();
        imagePublishSubject.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<String>() {
                @Override public void call(String string) {
                    File file = new File(string);
                    imageDialogBuilder(file).create().show();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });

        shareLinkPublishSubject = PublishSubject.create();
        shareLinkPublishSubject.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<Intent>() {
                @Override public void call(Intent intent) {
                    self.activity.startActivity(intent);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });


    }

    @Override
    public Observable<Share.Event> shareLink(String url, String message, boolean hasGIF) {
        // Lazy creation, so the SDK api is only built once something is actually shared.
        if (renRenSDKApi == null) {
            renRenSDKApi = PicPlayPostModule.getInstance().createRenRenSDKApi(activity.getApplicationContext());
        }
        // A new subject for each share, because a PublishSubject that has completed or errored
        // emits nothing more, so a reused one would leave the next caller without a result.
        shareStream = PublishSubject.create();
        // The result only arrives after a dialog button is pressed, so a caller that subscribes to
        // the returned stream right away still receives it.
        videoPublishSubject.onNext(url);

        return shareStream.asObservable();
    }

    @Override
    protected Observable<String> getVideoUrl(Observable<FlambeVideo> flambeVideoObservable) {

        // doOnNext stores each emitted video before the superclass turns the observable into a
        // URL, which keeps flambeVideo current for the video dialog.
        return super.getVideoUrl(flambeVideoObservable.doOnNext(new Action1<FlambeVideo>() {
            @Override
            public void call(FlambeVideo newVideo) {
                flambeVideo = newVideo;
            }
        }));


    }

    @Override
    public Observable<Share.Event> shareImage(String filePath) {
        if (renRenSDKApi == null) {
            renRenSDKApi = PicPlayPostModule.getInstance().createRenRenSDKApi(activity.getApplicationContext());
        }
        shareStream = PublishSubject.create();
        // Like shareLink, except the path opens the image dialog instead of the video one.
        imagePublishSubject.onNext(filePath);

        return shareStream.asObservable();
    }


    /**
     * Returns an unshown builder: OK uploads the file with the typed caption, and Cancel reports
     * CANCELED; both dismiss the dialog.
     */
    final AlertDialog.Builder imageDialogBuilder(final File file) {
        final EditText etMessage = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = etMessage.getText().toString();
                // A blank caption falls back to a default hashtag, so pressing OK on empty input
                // posts "#picplaypost".
                if (message == null || message.length() < 1) message = "#picplaypost";
                Observable<String> observable = renRenSDKApi.sharePhoto(activity, file, message);

                {
                    // On success it shows a toast, emits SHARED and completes shareStream; on
                    // failure it logs and passes the error to shareStream, so the caller always
                    // gets a single terminal result.
                    observable.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            showToastMessage(activity.getResources().getString(R.string.button_share));
                            shareStream.onNext(Event.SHARED);
                            shareStream.onCompleted();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "");
                            shareStream.onError(throwable);

                        }
                    });
                }
                // The dialog closes as soon as the upload is subscribed and does not wait for the
                // result.
                dialog.dismiss();
            }
        })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // CANCELED is followed by completion, so subscribers see the share end without
                    // an error.
                    shareStream.onNext(Event.CANCELED);
                    shareStream.onCompleted();
                    dialog.dismiss();
                }
            }).setIcon(R.drawable.ic_renren_medium).setTitle(R.string.button_ren_ren).setMessage(activity.getResources().getString(R.string.label_enter_caption))
            .setView(etMessage);
    }


    /**
     * Same flow as imageDialogBuilder, but it posts the link with the stored video's thumbnail
     * URL; this needs flambeVideo to have been set by getVideoUrl.
     */
    final AlertDialog.Builder videoDialogBuilder(final String url) {
        final EditText etMessage = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String message = etMessage.getText().toString();
                if (message == null || message.length() < 1) message = "#picplaypost";

                Observable<String> observable = renRenSDKApi.shareVideoLink(activity, url, flambeVideo.getThumbnail().getPublicUrl(), message);

                {
                    observable.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            // The video success toast uses the label_shared text, while the image
                            // path uses button_share.
                            showToastMessage(activity.getResources().getString(R.string.label_shared));
                            shareStream.onNext(Event.SHARED);
                            shareStream.onCompleted();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "");
                            shareStream.onError(throwable);

                        }
                    });
                }
                dialog.dismiss();
            }
        })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareStream.onNext(Event.CANCELED);
                    shareStream.onCompleted();
                    dialog.dismiss();
                }
            }).setIcon(R.drawable.ic_renren_medium).setTitle(R.string.button_ren_ren).setMessage(activity.getResources().getString(R.string.label_enter_caption))
            .setView(etMessage);
    }

    /**
     * Shows a long, centred toast built from a custom layout instead of the default toast view.
     */
    final void showToastMessage(String message) {
        Context context = activity.getApplicationContext();
        // Inflated with no parent, because the Toast takes the view as its own.
        View layout = View.inflate(context, R.layout.toast_share_layout, null);

        // set a black background
        layout.setBackgroundResource(android.R.color.black);

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }
}
