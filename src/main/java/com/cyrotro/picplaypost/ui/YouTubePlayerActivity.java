/*
 * Plays one YouTube video chosen by id and lets the user take that video as an mp4 file back to
 * the calling screen. onCreate starts two background requests. The video info request parses a
 * url-encoded stream map into a direct mp4 url and makes the Use menu item visible. The statistics
 * request fills the title and description and then initializes the player. Choosing Use returns a
 * cached file for the id if one exists; otherwise it downloads videoUrl, saves it in the YouTube
 * cache directory and returns it through finishWithFile.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.picplaypost.manager.youtube.YouTubeApi;
import com.cyrotro.picplaypost.manager.youtube.YouTubeVideoInfoApi;
import com.cyrotro.picplaypost.manager.youtube.statisticmodel.Item;
import com.cyrotro.picplaypost.manager.youtube.statisticmodel.Snippet;
import com.cyrotro.picplaypost.manager.youtube.statisticmodel.Statistics;
import com.cyrotro.picplaypost.manager.youtube.statisticmodel.VideoStatistics;
import com.cyrotro.picplaypost.utils.InternetStatus;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.common.base.Optional;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class YouTubePlayerActivity extends YouTubeBaseActivity {

	private final String tag = YouTubePlayerActivity.class.getSimpleName();
	
	@InjectView(R.id.idYTYoutubePlayerView)
	YouTubePlayerView youTubePlayerView;
	
	@InjectView(R.id.idYTTitle)
	TextView title;
	
	@InjectView(R.id.idYTDescription)
	TextView description;
	
	/**
	 * Overlay shown while a video downloads; its touch listener swallows input so nothing beneath
	 * it can be pressed meanwhile.
	 */
	@InjectView(R.id.idDownloadProgressBar)
	View progressBarDownloadingVideo;
	
	/**
	 * Stays null until loadVideoInfo succeeds, and is reset to null on failure; the download in
	 * onOptionsItemSelected reads it.
	 */
	String videoUrl = null; // video url (direct link to video)
	String videoId; // video id (we receive it)

	Handler handler;
	/**
	 * Created hidden in onCreateOptionsMenu and shown by onInfoLoaded, so Use appears only after
	 * the info request has answered.
	 */
	MenuItem useMenuItem;
	/**
	 * Last statistics result, or null when the query failed or returned nothing.
	 */
	VideoStatistics videoStatistics;
	/**
	 * Same object as this, kept so anonymous classes can pass the activity where their own this
	 * would be the inner object.
	 */
	YouTubePlayerActivity activity;
	/**
	 * Built once in onCreate; each download error creates and shows a new dialog from it.
	 */
	AlertDialog.Builder errorDialogBuilder;
	
	OnlineContentCachingUtil cachingUtil;
	private Subscription downloadSubscription;
	private Subscription subscription;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
		setContentView(R.layout.activity_youtube_player);

		activity = this;
		
		Timber.tag(tag);
		
		ButterKnife.inject(this);
		
		// Disable click from screen
		progressBarDownloadingVideo.setVisibility(View.GONE);
		// Returning true consumes every touch on the overlay, so the views under it receive none
		// while it is visible.
		progressBarDownloadingVideo.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; //catch touch
			}
		});

		handler = new Handler();
		downloadSubscription = null;

		Intent intent = getIntent();
		if (intent != null)
		{
			// Callers pass the id under the key videoid; without it videoId stays null and both
			// requests and the analytics event use null.
			videoId = intent.getStringExtra("videoid");		
			
			// Load video info
			loadVideoInfo();			
			
			// Query statistics
			YouTubeApi
				.queryVideosStatistics (videoId)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.onErrorReturn(new Func1<Throwable, Optional<VideoStatistics>>() {
					@Override
					public Optional<VideoStatistics> call(Throwable t) {
						// A failed query shows no statistics; the player still starts below.
						Timber.e(t, "Failed query video statistics");
						return Optional.absent();
					}
				})
				.flatMap(new Func1<Object, Observable<VideoStatistics>>() {
					
					@Override
					public Observable<VideoStatistics> call(Object o) {
						return applyStatistics((Optional<VideoStatistics>)o);
					}
					
					public Observable<VideoStatistics> applyStatistics(Optional<VideoStatistics> videoStatisticsObject) {
						// Unwraps the Optional into the field; title and description change only
						// when the response holds a non-null first item.
						videoStatistics = (videoStatisticsObject.isPresent()) ? videoStatisticsObject.get() : null;
						
						if (videoStatistics != null)
						{
							List<Item> items = videoStatistics.getItems().isPresent() ? videoStatistics.getItems().get() : null;
							if (items != null && items.size() > 0) 
							{
								Item firstItem = items.get(0);
								if (firstItem != null)
								{
									String titleText = null;
									String descriptionText = null;
									
									Snippet snippet = firstItem.getSnippet().isPresent() ? firstItem.getSnippet().get() : null;
									Statistics statistics = firstItem.getStatistics().isPresent() ? firstItem.getStatistics().get() : null;
									// Title text becomes the title, a newline, then the view count
									// when present, e.g. title Cats with 1200 views gives Cats on
									// one line and 1200 on the next.
									if (snippet != null && snippet.getTitle().isPresent()) {
										titleText = snippet.getTitle().get();
										titleText += "\n";										
										descriptionText = snippet.getDescription().get();
									}
								
									if (statistics != null && statistics.getViewCount().isPresent())
									{
										titleText += statistics.getViewCount().get();
									}								
									
									title.setText(titleText);
									description.setText(descriptionText);
									
								}
							}
						}
						
						// Absent statistics pass on null, so the player is initialized all the same.
						return Observable.just(videoStatistics);
					}
				})
				.subscribe(new Action1<Object>() {
					
					@Override
					public void call(Object o) {
						onStatisticsLoaded((VideoStatistics)o);
					}
					
					public void onStatisticsLoaded(final VideoStatistics videoStatisticsObject) {
						// The player is initialized once the statistics query has answered, with
						// or without statistics.
						youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", new OnInitializedListener() {
							
							@Override
							public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
								// cueVideo loads the video without starting playback, leaving the
								// start to the user.
								player.cueVideo(videoId);								
							}
							
							@Override
							public void onInitializationFailure(Provider provider, YouTubeInitializationResult player) {
								
							}
						});
					}			
				}, new Action1<Throwable>() {
					
					@Override
					public void call(Throwable o) {
						onStatisticsError(o);
					}
					
					// Reached only if a later step throws, since query errors were already turned
					// into an absent value by onErrorReturn.
					public void onStatisticsError(Throwable t) {
						Timber.e(t, "Failed query video statistics");
					}					
					
				});
			
			// log video selected to analytics
			handler.post(new Runnable() {
				// Posted to the main thread's queue, so the analytics event is sent after onCreate
				// has finished rather than during it.
				@Override
				public void run() {
					MapBuilder builder = MapBuilder.createEvent("YouTubePlay", "PlayYouTubeVideo", videoId, null);
					EasyTracker.getInstance(activity).send(builder.build());				
				}
			});				
		}
		
		// The cache helper is rooted at the external storage path and is built even without an
		// intent, because onOptionsItemSelected always reads it.
		File storagePath = Environment.getExternalStorageDirectory();
		String path = storagePath.getPath();	
		cachingUtil = new OnlineContentCachingUtil(activity.getApplicationContext(), path);
		errorDialogBuilder = createErrorDialog();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Register us to receive google analytics events
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override 
	protected void onStop() {
		super.onStop();
		// Stop receiving google analytics events
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unsubscribing keeps pending callbacks from touching views or finishing an activity that
		// is already destroyed.
		if (subscription != null) {
			subscription.unsubscribe();
		}
		
		if (downloadSubscription != null) {
			downloadSubscription.unsubscribe();
		}
		
		super.onDestroy();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.single_item, menu);
		useMenuItem = menu.findItem(R.id.idSingleItem);
		useMenuItem.setTitle(getResources().getString(R.string.action_use));
		// Hidden here and made visible by onInfoLoaded.
		useMenuItem.setVisible(false);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Use item fetches a file; any other item, such as the home button, returns
		// RESULT_OK with an empty intent.
		if (item.getItemId() == R.id.idSingleItem){
			// Create fileName in cache
			final String fileName = videoId + ".mp4";
			
			// Check file exist
			boolean isExistVideoFile = cachingUtil.hasFileContaining(videoId, cachingUtil.getYoutubeDir().get());
			if (isExistVideoFile == true)
			{
				// file exist
				String fullPathToFile = cachingUtil.getYoutubeDir().get() + "/" + fileName;
				finishWithFile(new File(fullPathToFile));
			} 
			else
			{
				// The overlay stays up until the download finishes the activity or the error
				// handler hides it.
				progressBarDownloadingVideo.setVisibility(View.VISIBLE);
				
				FlambeHttpClient client = new FlambeHttpClient(new OkHttpClient());
				// subscribeOn runs the download on an io thread, and observeOn delivers the bytes
				// and any error on the main thread, where views may be changed.
				downloadSubscription = client
						.download(videoUrl)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<byte[]>() {

							@Override
							public void call(byte[] o) {
								saveDownloadedBytes(o);
							}
							
							public void saveDownloadedBytes (byte[] downloadedBytes) {
								String cachePath = cachingUtil.getYoutubeDir().get();
								// The directory is cleared before saveFile runs, so clearing
								// cannot remove the file that was just saved.
								cachingUtil.clearDirectory(cachePath);
								Optional<File> file = cachingUtil.saveFile(downloadedBytes, fileName, cachePath);
								finishWithFile(file.get());
							}
						}, new Action1<Throwable>() {
							
							@Override
							public void call(Throwable o) {
								onDownloadError(o);
							}
							
							public void onDownloadError(Throwable t) {
								Timber.e(t, "Failed down load video to memory");
								
								// Already on the main thread through observeOn; posting defers
								// hiding the overlay and showing the dialog to a later message on
								// the same queue.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressBarDownloadingVideo.setVisibility(View.GONE);
										errorDialogBuilder.create().show();
									}
								});
							}
						});			
			}
		}
		else
		{
			setResult(RESULT_OK, new Intent());
			finish();			
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void finishWithFile (File file)
	{
		// A null file does nothing, leaving the activity open and the overlay as it was.
		if (file != null)
		{
			try{
				// return the downloaded video and go to the next step (trimmer screen)
				Intent data = new Intent();
				data.setData(Uri.fromFile(file));
				// The use extra marks the result as a chosen video, unlike the empty intent that
				// other menu items send.
				data.putExtra("use", "use");
				setResult(RESULT_OK, data );

				// Finish activity
				finish();		
			} catch (Exception e) {
				Timber.e (e, "Exception toTrimmerActivity");
			}			
		}
	}

	/**
	 * Fetches raw info bytes on an io thread and handles them on the main thread, decoding them
	 * with the platform default charset before parsing.
	 */
	private void loadVideoInfo () {
		YouTubeVideoInfoApi
			.getVideoInfo(videoId)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe(new Action1<Object>() {

				@Override
				public void call(Object o) {
					onInfoLoaded((byte[])o);
				}
				
				public void onInfoLoaded(byte[] infoInBytes) {
					// videoUrl can be null here when no mp4 stream qualifies; the Use item is
					// shown either way.
					videoUrl = extractVideoUrl(new String(infoInBytes));		
					useMenuItem.setVisible(true);
				}				
			}, new Action1<Throwable>() {
				
				@Override
				public void call(Throwable o) {
					onInfoError(o);
				}
				
				public void onInfoError(Throwable t) {
					videoUrl = null;
					Timber.e(t, "Failed queryYouTubeServerForVideoUrlInformation");
				}				
			});
	}
	
	/**
	 * Extracts a playable mp4 video url, preferring medium quality, if any, null otherwise
	 * @param videoInfo url encoded video info
	 */
	private String extractVideoUrl(String videoInfo) {

		// Split video info into list of useable values 
		Pattern split = Pattern.compile( "," ); 
		// Maps a quality label such as medium to a playable url; each stream-map parameter adds at
		// most one entry.
		Map<String, String> urlMap = new HashMap<String, String>();

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		Scanner scan = new Scanner( videoInfo );
		// Splits the whole string on & into name and value pairs, decoding each as UTF-8.
		URLEncodedUtils.parse(list, scan, "UTF-8");

		for(NameValuePair pair : list) {
			String name = pair.getName();
			String value = pair.getValue();

			// The stream map value is a comma-separated list of streams, each itself url-encoded
			// with keys such as url, quality, sig and type.
			if(name.contains("url_encoded_fmt_stream_map")) {
				String[] data = split.split(value);
				for(String d : data) {
					List<NameValuePair> encoded = new ArrayList<NameValuePair>();
					Scanner inner = new Scanner(d);
					URLEncodedUtils.parse(encoded, inner, "UTF-8");
					String type = "";
					String url = "";
					String signature = "";
					String quality = "";
					// Names are matched with contains, so any key containing url, quality, sig or
					// type sets that field, and a later match overwrites an earlier one.
					for(NameValuePair enc : encoded) {
						String n = enc.getName();
						if(n.contains("url")) {
							url = enc.getValue();
						}
						if(n.contains("quality")) {
							quality = enc.getValue();
						}
						if(n.contains("sig")) {
							signature = enc.getValue();
						}
						if(n.contains("type")) {
							type = enc.getValue();
						}
					}
					// The first stream that is mp4 and not stereo3d is kept, with its sig value
					// appended as a signature parameter, and break skips the rest; e.g. a webm
					// medium stream followed by an mp4 small stream yields small mapped to
					// url&signature=sig.
					if(!quality.contains("stereo3d") && type.contains("mp4")) {
						urlMap.put(quality, url + "&signature=" + signature);
						break;
					}
				}
			} 
			else if (name.contains("live_playback") && value != null) {
				// Do nothing
			}
		}

		// With no mp4 stream found, the method returns null.
		if(urlMap.size() > 0) {

			String downloadUrl = null;

			// On a mobile connection the order is medium, small, hd720; otherwise it is medium,
			// hd720, small. A map holding only hd720 returns that url on either connection, while
			// a map holding only large returns null.
			if (InternetStatus.isMobileConnection(activity.getApplicationContext())) {	

				Optional <String> downloadOptional = Optional.fromNullable(urlMap.get("medium"));
				downloadUrl = downloadOptional.orNull();
				if ( downloadUrl== null) {
					downloadOptional = Optional.fromNullable(urlMap.get("small"));
					downloadUrl = downloadOptional.orNull();
					if ( downloadUrl== null) {
						downloadOptional = Optional.fromNullable(urlMap.get("hd720"));
						downloadUrl = downloadOptional.orNull();
						if (downloadUrl != null)
							return downloadUrl;
					}
					else
						return downloadUrl;
				}
				else
					return downloadUrl;
			}
			else {
				Optional <String> downloadOptional = Optional.fromNullable(urlMap.get("medium"));
				downloadUrl = downloadOptional.orNull();
				if ( downloadUrl== null) {
					downloadOptional = Optional.fromNullable(urlMap.get("hd720"));
					downloadUrl = downloadOptional.orNull();
					if ( downloadUrl== null) {
						downloadOptional = Optional.fromNullable(urlMap.get("small"));
						downloadUrl = downloadOptional.orNull();
						if (downloadUrl != null)
							return downloadUrl;
					}
					else
						return downloadUrl;
				}
				else
					return downloadUrl;				
			}
		}

		return null;
	}

	/**
	 * The dialog has a single OK button that only dismisses it.
	 */
	private AlertDialog.Builder createErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setTitle(R.string.youtube)
		.setMessage(R.string.label_youtube_error_message);

		return builder;
	}

}
