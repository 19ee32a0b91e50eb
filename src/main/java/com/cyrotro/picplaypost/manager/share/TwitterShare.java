/*
 * Shares to Twitter through the tweet composer, started for a result so that the outcome arrives
 * through onActivityResult. Each share call completes the previous subject, creates a fresh one,
 * launches the composer and returns the new subject. onActivityResult then pushes SHARED or
 * CANCELED into the current subject and completes it.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TwitterShare extends PlaygroundShare {
	private static final String TAG = "TWITTER";
	/**
	 * The request code onActivityResult matches to tell that a result belongs to this share.
	 */
	public static final int TWITTER_REQUEST_CODE = 246;
	private PublishSubject<Event> twitterStream=PublishSubject.create();
	
	public TwitterShare(Activity activity,Playground playground) {
		super(activity, "Twitter",
				SocialService.TWITTER,playground);
		
		packageName="com.twitter.android";
	}

	@Override
	public Observable<Event> shareLink(String url,String message, boolean hasGIF) {
		// Completing the old subject ends any earlier share still waiting, and the new subject
		// receives this call's result.
		twitterStream.onCompleted();
		
		twitterStream=PublishSubject.create();
		
		Observable<Event> rval;
		try {
			TweetComposer.Builder tweetBuilder = new TweetComposer.Builder(
					activity).url(new URL(url)).text("#picplaypost");
			Intent intent = tweetBuilder.createIntent();
			activity.startActivityForResult(intent,TWITTER_REQUEST_CODE);
			rval=twitterStream.asObservable();
		} catch (MalformedURLException e) {
			// A URL that fails to parse fails the stream at once, and the composer is not
			// launched.
			rval=Observable.error(FlambeSDKException.sessionException(e));
		}
		return rval;
	}

	@Override
	public Observable<Event> shareImage(String image) {
		twitterStream.onCompleted();
		
		twitterStream=PublishSubject.create();
		
		TweetComposer.Builder tweetBuilder = new TweetComposer.Builder(activity)
				.image(Uri.fromFile(new File(image))).text("#picplaypost");	
		Intent intent = tweetBuilder.createIntent();
		activity.startActivityForResult(intent,TWITTER_REQUEST_CODE);
		
		return twitterStream.asObservable();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "On result "+requestCode+" "+resultCode+" "+data);
		
		if(requestCode==TWITTER_REQUEST_CODE){
			// A null result intent is reported as CANCELED, and any non-null result counts as
			// SHARED.
			if(data != null){
				twitterStream.onNext(Event.SHARED);
				twitterStream.onCompleted();
			}
			else{
				twitterStream.onNext(Event.CANCELED);
				twitterStream.onCompleted();
			}
		}
		else{
			// A different request code fails the current stream with a session exception.
			twitterStream.onError(FlambeSDKException.sessionException());
		}
	}

	@Override
	public boolean isExternalShare() {
		return true;
	}
}
