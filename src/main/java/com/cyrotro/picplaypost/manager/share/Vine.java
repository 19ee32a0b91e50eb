/*
 * Sends media to the Vine app by launching it with the file path in an extra, the same way for
 * video and image, and reports SHARED as soon as the app starts. Links are not supported, and
 * rendering for this target is capped at six seconds.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Vine extends Share {
	public static final String VIDEO_MEDIA_PATH = "EXTRA_MEDIA_PATH";

	public Vine(Activity activity) {
		super(activity, "Vine",
				"co.vine.android", true,true);
	}

	@Override
	public boolean isExternalShare() {
		return true;
	}

	@Override
	// Vine doesn't handle links
	public Observable<Event> shareLink(String url, String message, boolean hasGIF) {
		// An empty stream completes without any event, so the caller sees neither SHARED nor
		// CANCELED.
		return Observable.empty();
	}

	@Override
	public Observable<Event> shareVideo(String video) {
		return share(video);
	}

	@Override
	public int durationLimitInSeconds() {
		return 6;
	}

	@Override
	public Observable<Event> shareImage(String image) {
		return share(image);
	}

	private Observable<Event> share(final String mediaPath) {
		final String packageName = getPackageName();

		// Runs on the main thread when subscribed, because it shows a toast and starts an
		// activity. SHARED here only means that the app was launched.
		return Observable.create(new Observable.OnSubscribe<Event>() {
			@Override
			public void call(Subscriber<? super Event> subscriber) {
				Toast.makeText(activity,
						activity.getText(R.string.toast_vine_guide),
						Toast.LENGTH_LONG).show();
				PackageManager pm = activity.getPackageManager();

				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				launchIntent.putExtra(VIDEO_MEDIA_PATH, mediaPath);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(launchIntent);				
				subscriber.onNext(Event.SHARED);
				subscriber.onCompleted();

			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	@Override
	public boolean canHandleImage() {
		// Returning false means showShare offers Vine only when the output is video.
		return false;
	}
}
