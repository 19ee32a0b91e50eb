package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;

import rx.Observable;

public class SMSShare extends PlaygroundShare {

    /**
     * Target package for both intents; the constructor copies it into packageName.
     */
    public static String PACKAGE_NAME_MMS = "com.android.mms";
    private final IntentSharingManager intentSharingManager;


    public SMSShare(Activity activity, Playground playground, IntentSharingManager intentSharingManager) {

        super(activity, "MMS", SocialService.MMS, playground);
        packageName = PACKAGE_NAME_MMS;

        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public Observable<Event> shareLink(String url, String message, boolean hasGIF) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // CLEAR_WHEN_TASK_RESET removes the messaging screen from this app's task when that task
        // is reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setPackage(packageName);
        return intentSharingManager.startIntent(activity, intent, packageName);
    }


    @Override
    public boolean isExternalShare() {
        return true;
    }

    @Override
    public Observable<Event> shareImage(String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        intent.setType("image/*");


        // The package is not set on this intent; it is passed to shareImageFile along with the
        // path.
        return intentSharingManager.shareImageFile(activity, imagePath, intent, packageName);
    }


}
