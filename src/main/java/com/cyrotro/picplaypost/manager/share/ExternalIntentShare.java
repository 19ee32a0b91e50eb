/*
 * Shares links, videos and images with one external app by building ACTION_SEND intents and
 * handing them to an IntentSharingManager, which returns an Observable of share events. Every
 * share method passes that observable through displayToastIfMissingPackage. That method turns a
 * NameNotFoundException into a long toast and an empty stream, and lets every other error through.
 * buildIntent supplies the base intent for media shares, and subclasses reuse it together with the
 * protected manager reference. The Tumblr factory builds an instance bound to one package, with no
 * gallery save and no preview.
 */
package com.cyrotro.picplaypost.manager.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.utils.StoreUtils;

import rx.Observable;
import rx.functions.Func1;

public class ExternalIntentShare extends Share {
    /**
     * Static, and overwritten by every constructor call, so it holds the tag built by the most
     * recently created instance.
     */
    static String TAG = null;
    public static String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    public static String PACKAGE_NAME_TUMBLR = "com.tumblr";
    public static String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    public static String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";
    public static String PACKAGE_NAME_RENREN = "com.renren.xiaonei.android";
    public static String PACKAGE_NAME_SINAWEIBO = "com.sina.weibo";
    public static String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    public static String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
    public static String PACKAGE_NAME_SHARE_PICKER = "co.mixcord";
    protected final IntentSharingManager intentSharingManager;

    protected ExternalIntentShare(Activity activity, boolean saveToGallery, boolean hasPreview, String packageName, String name,
                               IntentSharingManager intentSharer) {
        // The superclass takes name before packageName, while this constructor takes them in the
        // opposite order.
        super(activity, name, packageName, saveToGallery, hasPreview);
        TAG = "ExternalShare." + packageName;
        this.intentSharingManager = intentSharer;
    }

    protected ExternalIntentShare(Activity activity, boolean saveToGallery, boolean hasPreview, String name,
                               IntentSharingManager intentSharer) {
        // The package name is null here, so setPackage in shareLink places no package restriction
        // on the intent.
        super(activity, name, null, saveToGallery, hasPreview);
        TAG = "ExternalShare.";
        this.intentSharingManager = intentSharer;
    }

    @Override
    public boolean isExternalShare() {
        return true;
    }

    //
    // Sharing links
    //
    public Observable<Event> shareLink(String url, String textToShare, boolean sharingVideo) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The target activity is cleared from this task when the task is reset, for example when
        // the app is relaunched from the home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType("text/plain");
        // The url alone is the text payload of the link intent.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        intent.setPackage(packageName);

        return displayToastIfMissingPackage(intentSharingManager.startIntent(activity, intent, packageName));
    }

    //
    // Sharing video
    //
    public Observable<Event> shareVideo(String filePath) {
        // buildIntent sets neither a package nor a stream, so the file path and package name are
        // passed to the manager separately.
        Intent intent = buildIntent("video/*");
        return displayToastIfMissingPackage(intentSharingManager.shareVideoFile(activity, filePath, intent, packageName));
    }

    //
    // Sharing images
    //
    public Observable<Event> shareImage(String filePath) {
        Intent intent = buildIntent("image/*");
        return displayToastIfMissingPackage(intentSharingManager.shareImageFile(activity, filePath, intent, packageName));
    }

    protected Observable<Event> displayToastIfMissingPackage(Observable<Event> shareResult) {
        return shareResult.onErrorResumeNext(new Func1<Throwable, Observable<Event>>() {
            @SuppressLint("StringFormatMatches")
            @Override
            public Observable<Event> call(Throwable error) {
                // Only a missing target app is handled here; any other throwable is re-emitted
                // unchanged by the Observable.error call below.
                if (error instanceof PackageManager.NameNotFoundException) {
                    Log.e(TAG, error.getMessage(), error);

                    // The format string is filled with this share's display name and the store
                    // name that StoreUtils gives for this activity.
                    Toast.makeText(activity,
                            String.format(activity.getString(R.string.dialog_summary_missing_app),
                                    name, StoreUtils.getStoreName(activity)),
                            Toast.LENGTH_LONG).show();

                    // An empty observable completes without emitting an event, so subscribers see
                    // completion instead of an error.
                    return Observable.empty();
                }

                return Observable.error(error);
            }
        });
    }

    protected Intent buildIntent(String mimeType) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Every media share built here carries the same fixed hashtag text.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "#picplaypost");
        intent.setType(mimeType);

        return intent;
    }

    public static Share Tumblr(Activity activity, IntentSharingManager intentSharer) {
        // Package name comes first here, matching the first constructor; saveToGallery and
        // hasPreview are both false.
        return new ExternalIntentShare(activity, false, false, PACKAGE_NAME_TUMBLR, "Tumblr", intentSharer);
    }


}
