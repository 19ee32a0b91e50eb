/*
 * Shares links and images to Facebook through the Facebook SDK. It uses the native share dialog
 * when the installed app can present it. Otherwise it falls back to a web feed dialog for links or
 * a system chooser for images. Results arrive asynchronously and are pushed into a PublishSubject,
 * which each share call replaces and returns. The hosting activity therefore has to forward
 * onActivityResult and its lifecycle callbacks to this object. Chooser results come back under
 * REQUEST_ID, and native dialog results are routed through UiLifecycleHelper and its callback.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.mixcord.picplaypost.china.R;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class FacebookShare extends PlaygroundShare {

    /**
     * Request code used only by the image chooser fallback; onActivityResult uses it to tell
     * chooser results from native dialog results.
     */
    private static final int REQUEST_ID = 4;
    private UiLifecycleHelper uiHelper;

    /**
     * Shared by all the result paths; a result that arrives late is pushed into whichever subject
     * is current at that moment.
     */
    PublishSubject<Event> subject;

    public FacebookShare(Activity activity, Bundle savedInstanceState, Playground playground) {
        super(activity, "Facebook", SocialService.FACEBOOK, playground);
        uiHelper = new UiLifecycleHelper(activity, null);
        // Passes the saved state so the helper can restore what it stored in onSaveInstanceState.
        uiHelper.onCreate(savedInstanceState);
        subject = PublishSubject.create();

        this.packageName = ExternalIntentShare.PACKAGE_NAME_FACEBOOK;
        Timber.tag("FacebookShare");
    }

    public Observable<Event> shareLink(String link, String caption, boolean isVideo) {
        // Ends any earlier share's stream before starting a new one, so old subscribers
        // complete instead of hanging.
        subject.onCompleted();
        subject = PublishSubject.create();

        // Checks whether the installed Facebook app supports the native share dialog; if it does
        // not, the web feed dialog is used.
        if(FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                    .setLink(link)
                    .build();

            // Tracking the pending call lets the helper match the later activity result to this
            // dialog in onActivityResult.
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            shareLinkFallback(link);
        }

        // A PublishSubject delivers only events emitted after subscription; results come back
        // later through activity callbacks, so subscribing right away receives them.
        return subject.asObservable();
    }

    public Observable<Event> shareImage(String pathToImage) {
        // Like shareLink, ends any earlier share's stream and starts a new one for this share.
        subject.onCompleted();
        subject = PublishSubject.create();

        if(FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS)) {
            // The native photo dialog gets a one-element list holding the single image file.
            List<File> files = Arrays.asList(new File(pathToImage));

            FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                    .addPhotoFiles(files)
                    .build();

            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            shareImageFallback(pathToImage);
        }

        return subject.asObservable();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser fallback uses this request code; every other code goes to the lifecycle
        // helper.
        if(requestCode == REQUEST_ID) {
            // Any result other than RESULT_OK, including a dismissed chooser, is reported as
            // CANCELED.
            if (resultCode == Activity.RESULT_OK) {
                subject.onNext(Event.SHARED);
                subject.onCompleted();
            } else {
                subject.onNext(Event.CANCELED);
                subject.onCompleted();
            }
        } else {
            // The helper matches the code against the tracked pending call and invokes one of
            // these callbacks.
            uiHelper.onActivityResult(requestCode, resultCode, data, new com.facebook.widget.FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception e, Bundle data) {
                    subject.onError(e);
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    // onComplete always emits SHARED; the data bundle it receives is not
                    // inspected.
                    subject.onNext(Event.SHARED);
                    subject.onCompleted();
                }
            });
        }
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    /**
     * These forwarders are meant to be called from the activity callbacks of the same name so the
     * helper follows the activity lifecycle.
     */
    public void onResume() {
        uiHelper.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    public void onPause() {
        uiHelper.onPause();
    }

    public void onDestroy() {
        uiHelper.onDestroy();
    }

    private void shareImageFallback(String path) {
        // The plain file path becomes a file URI the target app can read.
        Uri photoUri = Uri.fromFile(new File(path));
        // The app id string resource is attached under the platform extra key below.
        String appId = activity.getString(R.string.facebook_app_id);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", appId);

        // The chooser's result returns to onActivityResult under REQUEST_ID, which ends the
        // current subject.
        activity.startActivityForResult(Intent.createChooser(intent, "Share"), REQUEST_ID);
    }

    private void shareLinkFallback(String link) {
        Bundle params = new Bundle();
        params.putString("link", link);
        // The feed dialog runs under whatever Facebook session is currently active.
        new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error == null) {
                            // A post id means the story was posted
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                subject.onNext(Event.SHARED);
                                subject.onCompleted();
                            } else {
                                // No post id: treated as canceled
                                subject.onNext(Event.CANCELED);
                                subject.onCompleted();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            subject.onNext(Event.CANCELED);
                            subject.onCompleted();
                        }
                        else subject.onError(error);
                    }
                })
                .build()
                .show();
    }
}
