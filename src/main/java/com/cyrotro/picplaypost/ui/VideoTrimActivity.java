/*
 * Lets the user pick a trim window on the current video, and saves its start and end back to the
 * shared video info. The video comes from the application state. A horizontal strip of one-second
 * thumbnails sets the start offset, and a seek bar sets the length, capped by a 15 s, 30 s or 1
 * min button. ProgressRunnable polls the player every 200 ms and loops playback inside the window.
 * Tap gestures and setPlayButtonState share the play-button tag with PlayRunnable to flash and
 * hide the overlay. Leaving hands a result code to the application state and starts
 * FrameEditActivity, and the leaving flag stops thumbnail decoding from then on.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.ui.controls.listview.HorizontalListView;
import com.cyrotro.picplaypost.ui.controls.listview.IHorizontalListListener;
import com.cyrotro.picplaypost.utils.ImageAsyncLoader;
import com.cyrotro.picplaypost.utils.ImageAsyncLoader.ImageProvider;
import com.cyrotro.picplaypost.utils.ThumbnailUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoTrimActivity extends Activity implements View.OnTouchListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, IHorizontalListListener {

	/**
	 * Assigned on each load (1 min, or 30 s for paths with the checked marker), but not read by
	 * the trim math below.
	 */
	private static int maxDurationMs;
	private static final String LTAG = "PPP-VideoTrimActivity";
	/**
	 * Result codes stored in the application state by finishWithResult rather than passed through
	 * setResult.
	 */
	public static int RESULT_NONE = 0;
	public static int RESULT_USE = 11111;
	public static int RESULT_BACK = 22222;
	public static int RESULT_HOME = 33333;
	static int DURATION_15_SECS = 15000;
	static int DURATION_30_SECS = 30000;
	static int DURATION_1_MIN = 60000;
	private ApplicationState appState;
	private MediaMetadataRetriever retriever;
	protected ImportVideoInfo videoInfo;
	protected int videoDurationMs;
	VideoView videoView;
	HorizontalListView gallery;
	SeekBar seekBar;
	Button button15Secs;
	Button button1Min;
	private TextView durationText;
	private TextView startTimeText;
	private GestureDetector gestureDetector;
	private TapGestureListener gestureListener;
	ImageView playButton;
	ThumbnailAdapter thumbnailAdapter;
	PlayRunnable playRunnable;
	private ProgressRunnable progressRunnable;
	LinearLayout galleryLayout;
	/**
	 * False until ProgressRunnable's first pass has started, nudged and paused the player for the
	 * loaded video; loadCurrentVideo resets it.
	 */
	boolean videoPrepared;
	/**
	 * Once true, getMetadataRetriever returns null, so pending thumbnail loads produce no bitmap.
	 */
	public boolean leaving =  false;
	/**
	 * Trim start in milliseconds; the gallery handlers only ever set whole seconds (second *
	 * 1000).
	 */
	int startOffsetMs = 0;
	/**
	 * Current seek bar maximum, meaning the longest clip the selected length button allows.
	 */
	int maxProgress = DURATION_15_SECS;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_trim_video);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        playRunnable = new PlayRunnable(this);
        progressRunnable = new ProgressRunnable(this);
        gestureListener = new TapGestureListener(this);
        appState = (ApplicationState) getApplicationContext();
        playButton = (ImageView)findViewById(R.id.btnPlay);
        galleryLayout = (LinearLayout)findViewById(R.id.gallery_linear_layout);
        videoView = (VideoView) findViewById(R.id.vv_trim_player);
        button15Secs = (Button)findViewById(R.id.btn_15_secs);
        button15Secs.setOnClickListener(listener15Secs);
        button1Min = (Button)findViewById(R.id.btn_1_min);
        durationText = (TextView)findViewById(R.id.tv_video_duration);
        startTimeText = (TextView)findViewById(R.id.tv_video_start_time);
        gestureDetector = new GestureDetector(getApplicationContext(), gestureListener);
        videoView.setOnTouchListener(this);
		seekBar = (SeekBar)findViewById(R.id.sb_video_duration);
		seekBar.setOnSeekBarChangeListener(this);
		// Runs last because it needs every view and listener found above.
		loadCurrentVideo();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only the application state is read; the new intent's extras are ignored, and the same
		// view tree is reused.
		loadCurrentVideo();
	}
	
	protected void loadCurrentVideo() {
		// Every per-video field is reset first, so a reload through onNewIntent starts from the 15
		// s setting with no offset.
		UIUtils.logHeapUsage(LTAG);
		startOffsetMs = 0;
		maxProgress = DURATION_15_SECS;
		maxDurationMs = DURATION_1_MIN;
		button15Secs.setSelected(true);
		button1Min.setSelected(false);
		videoPrepared = false;
		leaving = false;
		videoInfo = appState.getCurrentVideoInfo();
		// The retriever is tied to the previous video's URI, so it is released here and recreated
		// lazily for the new one.
		if(retriever != null){
				try { retriever.release(); } catch (IOException e) { }
				retriever = null;
		}
		if(videoInfo != null){
			videoView.setVideoURI(videoInfo.getVideoUri());
			// The gallery is inflated only once per activity instance; the video view is hidden by
			// a posted runnable and shown again by a later one.
			if(gallery == null){
				videoView.post(new Runnable() {
					public void run() {
						if(videoView != null){
							videoView.setVisibility(View.INVISIBLE);
						}
					}
				});
				gallery = (HorizontalListView)getLayoutInflater().inflate(R.layout.gallerylist, null);
				galleryLayout.addView(gallery);
				LinearLayout linLayout = (LinearLayout)findViewById(R.id.main_layout);
				linLayout.requestLayout();
				gallery.setOnItemClickListener(this);
				gallery.setHorizontalListListener(this);
				videoView.post(new Runnable() {
					public void run() {
						videoView.setVisibility(View.VISIBLE);
					}
				});
			}
				gallery.invalidate();
				Uri uri = videoInfo.getVideoUri();
				// A null URI falls back to "/", which never contains the marker below, so such
				// videos take the 1 min branch.
				String path = uri != null ? uri.getPath() : "/";
				videoDurationMs = (int)videoInfo.getDurationMs();
				startOffsetMs = 0;	
				// Paths with this marker get a 30 s second button; everything else gets 1 min.
				if(path.contains("youtubevideoinfo")){
					button1Min.setText(R.string.button_30_secs);
					maxDurationMs = DURATION_30_SECS;
					button1Min.setOnClickListener(listener30Secs);
				}else{
					button1Min.setOnClickListener(listener1Min);
					button1Min.setText(R.string.button_1_min);
				}
				// A new adapter is built per load because it snapshots videoDurationMs and screen
				// size in its constructor.
				thumbnailAdapter = new ThumbnailAdapter(this);
				gallery.setAdapter(thumbnailAdapter);
				updateSeekBar(true, DURATION_15_SECS);
				// Starts the polling loop, which then reposts itself every 200 ms.
				videoView.postDelayed(progressRunnable, 50);
			}		
		}

	/**
	 * Creates the retriever lazily on the first thumbnail request and reuses it after that.
	 * Exceptions are printed and swallowed, so callers must handle a null return.
	 */
	public MediaMetadataRetriever getMetadataRetriever(){
		if (leaving)return null;
		try{
		if(retriever == null){
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(this, videoInfo.getVideoUri());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retriever;
	}
	
	/**
	 * The max is set before clamping, so setProgress is not capped by a stale maximum. The
	 * duration label always reads the bar's real progress, even when updateProgress is false.
	 */
	final void updateSeekBar(boolean updateProgress, int progress){
		startTimeText.setText(UIUtils.formatDuration(startOffsetMs));
		seekBar.setMax(maxProgress);
		progress = clampDuration(progress);
		if(updateProgress){
			seekBar.setProgress(progress);
		}
		durationText.setText(UIUtils.formatDuration(seekBar.getProgress()));
	}

	/**
	 * Keeps start + length within the video, e.g. duration 20000, start 10000, progress 15000
	 * gives 10000.
	 */
	private int clampDuration(int progress) {
		if(videoDurationMs < startOffsetMs + progress){
			progress = videoDurationMs - startOffsetMs;
		}
		return progress;
	}
	
	private void seekVideo(int progress){
		if(videoView != null){
			videoView.seekTo(progress);
		}
	}
	
	/**
	 * All three length listeners share the same pattern: select a button, set the max, reset
	 * progress to the full length (clamped), and clear the playback marker.
	 */
	private View.OnClickListener listener15Secs = new View.OnClickListener() {

			@Override
		public void onClick(View view) {
				button15Secs.setSelected(true);
				button1Min.setSelected(false);
				maxProgress = DURATION_15_SECS;
				updateSeekBar(true, DURATION_15_SECS);
				seekBar.setSecondaryProgress(0);
			}
	};

    private View.OnClickListener listener30Secs = new View.OnClickListener() {

            @Override
        public void onClick(View view) {
            	button15Secs.setSelected(false);
            	button1Min.setSelected(true);
            	maxProgress = DURATION_30_SECS;
            	updateSeekBar(true, DURATION_30_SECS);
            	seekBar.setSecondaryProgress(0);
            }
    };

    private View.OnClickListener listener1Min = new View.OnClickListener() {

            @Override
        public void onClick(View view) {
            	button15Secs.setSelected(false);
            	button1Min.setSelected(true);
            	maxProgress = DURATION_1_MIN;
            	updateSeekBar(true, DURATION_1_MIN);
            	seekBar.setSecondaryProgress(0);
            }
    };

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.trim, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Example for a non-marker path: start 5000, progress 15000, duration 18000; 20000 >
		// 18000, so the end becomes 18000.
		if (menuItem.getItemId() == R.id.action_use && this.videoInfo != null) {
			this.videoInfo.setTrimStartMs(this.startOffsetMs);
			Uri uri = this.videoInfo.getVideoUri();
			String urlString = uri != null ? uri.getPath():"/";
			// This check matches "youtube" anywhere in the path and ends at start + the chosen
			// length, at most 30 s. Other videos end at start + length, capped at the duration.
			if (urlString.contains("youtube") ){
					videoInfo.setTrimEndMs(startOffsetMs + Math.min(seekBar.getProgress(), DURATION_30_SECS));
			} else if (startOffsetMs + seekBar.getProgress() > videoInfo.getDurationMs())
				videoInfo.setTrimEndMs(videoInfo.getDurationMs());
			else{
				videoInfo.setTrimEndMs(startOffsetMs + seekBar.getProgress());
			}
			
			finishWithResult(RESULT_USE);
		}
		boolean handled;
		if (menuItem.getItemId() == android.R.id.home) {
			finishWithResult(RESULT_HOME);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult(RESULT_BACK);
	}
	
	/**
	 * Sets leaving and releases the retriever before anything else, so in-flight thumbnail
	 * requests stop reaching the decoder. It moves to FrameEditActivity with a slide animation
	 * instead of calling finish().
	 */
	private void finishWithResult(int resultCode) {
		leaving = true;
		if(retriever != null){
			try { retriever.release(); } catch (IOException e) { }
			retriever = null;
		}
		appState.setVideoTrimResult(resultCode);
		
		Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.slide_from_right, R.anim.slide_to_left).toBundle();
		startActivity(new Intent(this, FrameEditActivity.class), bundle);

		if(gallery != null){
			// After a second, the thumbnail drawables are detached; the gallery and loader
			// teardown inside runs only if leaving has been cleared again by then.
			gallery.postDelayed(new Runnable() {
				public void run() {
					VideoTrimActivity.this.clearThumbnailCallbacks();
					if(!leaving){
						gallery.setOnItemClickListener(null);
						gallery.setHorizontalListListener(null);
						galleryLayout.removeView(gallery);
						gallery = null;
						if(thumbnailAdapter != null && thumbnailAdapter.getClass() == ThumbnailAdapter.class){
							if(thumbnailAdapter.imageLoader != null){
								thumbnailAdapter.imageLoader.clearCache();
								thumbnailAdapter.imageLoader.setImageProvider(null);
								thumbnailAdapter.imageLoader = null;
							}
						}
						thumbnailAdapter = null;
					}
				}
			}, 1000);
		}
	}
	

	// Horizontal gallery listener
	@Override
	public void onPositionChanged(int position){
	      // The start becomes the left item's index plus one, in seconds. Example: position 4
	      // gives 5000 ms, unless the video is shorter than 7000 ms, because at least 2 s must
	      // remain after the start.
	      int second = position + 1;
	      Log.d(LTAG, "Left item index: " + position);
	      if (second * 1000 + 2000 > videoDurationMs) return;
	      startOffsetMs = second * 1000;
	      // Playback is paused before seeking so the loop in ProgressRunnable does not carry on
	      // from the old window.
	      videoView.pause();
	      setPlayButtonState(false);
	      seekVideo(startOffsetMs);
	      seekBar.setSecondaryProgress(0);
	      // Reapplies the current length so clampDuration can shrink it to fit after the new
	      // start.
	      updateSeekBar(true, seekBar.getProgress());
	}
		  
	// Gallery item click
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tag is the thumbnail's second; trailing blank items carry null and are ignored.
		Integer second = (Integer)(view.getTag());
		if(second != null){
			Log.d(LTAG, "Item Clicked. Second: " + second);
			if(second == null){
				return;
			}
			// Same 2 s minimum as onPositionChanged; unlike it, this does not pause playback.
			if (second * 1000 + 2000 > videoDurationMs) return;

			startOffsetMs = second * 1000;
			seekVideo(startOffsetMs);
			seekBar.setSecondaryProgress(0);
			updateSeekBar(true, seekBar.getProgress());
		}

	}
	
	

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {};

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if(this.seekBar != null){
			// Lengths under 2 s are pushed back to 2000. That setProgress call re-enters this
			// method with fromUser false, so the later branches see the corrected value.
			if (progress < 2000){
				seekBar.setProgress(2000);
				seekVideo(startOffsetMs + 2000);
				this.seekBar.setSecondaryProgress(2000);
			}
			else if(startOffsetMs + progress > videoDurationMs){
				seekBar.setProgress(videoDurationMs - startOffsetMs);
				this.seekBar.setSecondaryProgress(videoDurationMs - startOffsetMs);
				seekVideo(videoDurationMs);
			}
			else if(fromUser){
				seekVideo(startOffsetMs + progress);
				this.seekBar.setSecondaryProgress(progress);
				updateSeekBar(false, progress);
			}
		}
	}
		
	// Process video thumbs adapter
	static class ThumbnailAdapter extends BaseAdapter{
		private int thumbHeight;
		private int thumbWidth;
		private int visibleCount;
		private int durationSeconds;
		private int markerWidth;
		private int thumbPadding;
		public ImageAsyncLoader<Integer> imageLoader;
		WeakReference<VideoTrimActivity> activityRef;
		
		public ThumbnailAdapter(VideoTrimActivity activity){
			super();
				activityRef = new WeakReference<VideoTrimActivity>(activity);
				// Whole seconds, rounded down: 12500 ms gives 12 thumbnails.
				durationSeconds = (int)Math.floor(((double)activity.videoDurationMs / 1000));
				// Measure Thumbnail size
				markerWidth = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_marker_width);
				thumbWidth = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_width);
				thumbHeight = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_height);
				thumbPadding = activity.getResources().getDimensionPixelSize(R.dimen.trim_thumb_padding);

				Display display = activity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// How many thumbnails fit beside the marker and two spare slots, e.g. width 1080,
				// marker 20, thumb 100, padding 10: (1080-20-200-20)/100 = 8.
				visibleCount = (size.x - markerWidth - thumbWidth * 2 - thumbPadding * 2) / thumbWidth ;
				
				imageLoader = new ImageAsyncLoader<Integer>(thumbWidth, thumbHeight);
				imageLoader.setImageProvider(new ImageProvider<Integer>(){
						@Override
						public Bitmap provide(Integer second){
						// Asks the activity for the retriever each time, so after leaving is set
						// this yields null instead of decoding.
						MediaMetadataRetriever retriever = activityRef.get().getMetadataRetriever();
						if (retriever == null) return null;
	                  return ThumbnailUtils.getThumbnail(retriever, second.intValue());
						}
				}); 
		}

		@Override
		public int getCount() {
			return durationSeconds + visibleCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			// New views get fixed thumbnail bounds; recycled views keep theirs, and only their tag
			// and image change below.
			if (convertView == null){
				imageView = new ImageView(parent.getContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(0,0,thumbPadding,0);
				imageView.setMinimumWidth(thumbWidth);
				imageView.setMaxWidth(thumbWidth);
				imageView.setMinimumHeight(thumbHeight);
				imageView.setMaxHeight(thumbHeight);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
			}
			else{
				imageView = (ImageView)convertView;
			}
			if (position < durationSeconds){
				imageView.setTag(position);
				imageLoader.load(position, imageView);
			}
			else{
				// Blank trailing items clear the tag so a recycled view does not keep its old
				// second.
				imageView.setTag(null);
				Drawable transpDrawable = new ColorDrawable(Color.TRANSPARENT);
				imageView.setImageDrawable(transpDrawable);
			}
			return imageView;
		}
	}
	
	
	/**
	 * Turns confirmed single taps on the video into play/pause toggles; all other gestures are
	 * left unhandled.
	 */
	static class TapGestureListener extends GestureDetector.SimpleOnGestureListener{
		private WeakReference<VideoTrimActivity> activityRef;

		public TapGestureListener(VideoTrimActivity activity){
			this.activityRef = new WeakReference<VideoTrimActivity>(activity);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {       
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if(activityRef.get().videoView.isPlaying()){
				activityRef.get().videoView.pause();
				activityRef.get().setPlayButtonState(false);
			}
			else{
				int current = activityRef.get().videoView.getCurrentPosition();
				// Resuming at or past the window end rewinds to the start first, so playback
				// always stays inside the trim window.
				if(current >= activityRef.get().startOffsetMs + activityRef.get().seekBar.getProgress()){
					activityRef.get().videoView.seekTo(activityRef.get().startOffsetMs);
				}
				activityRef.get().videoView.start();
				activityRef.get().setPlayButtonState(true);
			}
			
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}
	
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every touch is fed to the detector and consumed, so the detector gets the complete
		// sequence it needs to confirm a tap.
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	

	
@Override
	protected void onPause() {
    super.onPause();

    if(videoView != null){
    	setPlayButtonState(false);
    	// The overlay is reset before pausing so the play icon shows while the activity is in the
    	// background.
    	videoView.pause();
    }
}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Sets leaving before the teardown so thumbnail requests that are still queued return
		// null.
		leaving = true;

		if(retriever != null){
			try { retriever.release(); } catch (IOException e) { }
			retriever = null;
		}
		button15Secs.setOnClickListener(null);
		button1Min.setOnClickListener(null);
		seekBar.setOnSeekBarChangeListener(null);

		gallery = null;

		appState = null;
		if(thumbnailAdapter != null && thumbnailAdapter.getClass() == ThumbnailAdapter.class){
			if(thumbnailAdapter.imageLoader != null){
				thumbnailAdapter.imageLoader.clearCache();
				thumbnailAdapter.imageLoader.setImageProvider(null);
				thumbnailAdapter.imageLoader = null;
			}
		}
		thumbnailAdapter = null;

		videoView.stopPlayback();
		videoView.setOnPreparedListener(null);
		videoView.setOnTouchListener(null);
		// The runnables treat a null videoView as the signal to stop, which ends the 200 ms
		// progress loop.
		videoView = null;
		
		seekBar = null;
		button15Secs = null;
		button1Min = null;
		durationText = null;
		startTimeText = null;


		gestureDetector = null;
		gestureListener = null;
	}

	/**
	 * Detaches the drawables of the visible thumbnails from their views before the gallery is
	 * dropped.
	 */
	final void clearThumbnailCallbacks(){
			if(gallery != null){
				for(int i = 0; i < gallery.getChildCount(); i++){
					View view = gallery.getChildAt(i);
					if(view instanceof ImageView){
						Drawable draw = ((ImageView)view).getDrawable();
						if(draw != null){
							draw.setCallback(null);
						}
					}
				}
			}
		}

	/**
	 * Two-step overlay animation, armed by setPlayButtonState(true), which sets the tag to false.
	 * The first run shows the pause icon, sets the tag to true and reschedules itself. The second
	 * run restores the play icon and hides the button, so it disappears about a second after play
	 * starts.
	 */
	static class PlayRunnable implements Runnable{
		private WeakReference<VideoTrimActivity> activityRef;
		
		public PlayRunnable(VideoTrimActivity activity) {
				activityRef = new WeakReference<VideoTrimActivity>(activity);      
		}

		@Override
		public void run() {
			if(activityRef ==null || activityRef .get() == null|| activityRef .get().videoView == null){
				return;
			}
			boolean showPlay = (Boolean)activityRef .get().playButton.getTag();
			
			if(!showPlay){
				activityRef .get().playButton.setImageResource(R.drawable.ic_pause);
				activityRef .get().playButton.setTag(true);
				activityRef .get().playButton.postDelayed(activityRef .get().playRunnable, 500);
			}
			else{
				activityRef .get().playButton.setImageResource(R.drawable.ic_play);
				activityRef .get().playButton.setVisibility(View.GONE);
			}
		}
    }
    
   static class ProgressRunnable implements Runnable{
	   private WeakReference<VideoTrimActivity> activityRef;
			
    public ProgressRunnable(VideoTrimActivity activity) {
			activityRef = new WeakReference<VideoTrimActivity>(activity);
    }

    
	@Override
	public void run() {
		if(activityRef ==null || activityRef .get() == null || activityRef .get().videoView == null){
			return;
		}
		
		// Runs once per loaded video: start, seek to 1 ms, then pause, so the player ends at the
		// beginning in a paused state.
		if(!activityRef .get().videoPrepared){
			activityRef .get().videoView.start();
			activityRef .get().videoView.seekTo(1);
			activityRef .get().videoPrepared = true;
			activityRef .get().videoView.pause();
		}
		
		int currentPosition = activityRef .get().videoView.getCurrentPosition();
		
		// Passing start + length pauses and rewinds to the start, so playback never runs past the
		// selected end.
		if(currentPosition > activityRef .get().startOffsetMs + activityRef .get().seekBar.getProgress()){
			activityRef .get().videoView.pause();
			activityRef .get().videoView.seekTo(activityRef .get().startOffsetMs);
			activityRef .get().setPlayButtonState(false);
		}

		// The secondary bar shows the playhead relative to the window start, e.g. position 7200
		// with start 5000 shows 2200.
		int progress = currentPosition - activityRef .get().startOffsetMs;
		activityRef .get().seekBar.setSecondaryProgress(progress);
		activityRef .get().videoView.postDelayed(this, 200);
	}
    }
   
   /**
    * Pending PlayRunnable steps are cancelled first, so a stale step cannot hide the button or
    * switch its icon after a state change. Pausing leaves the play icon visible, and playing
    * starts the flash-and-hide sequence.
    */
   public void setPlayButtonState(boolean isPlaying){
	   if(playRunnable != null){
			playButton.removeCallbacks(playRunnable);
		}
  	
		if (isPlaying) {
			playButton.setImageResource(R.drawable.ic_play);
			playButton.setVisibility(View.VISIBLE);
			playButton.setTag(false);
			playButton.postDelayed(playRunnable, 500);
		} else {
			playButton.setImageResource(R.drawable.ic_play);
			playButton.setVisibility(View.VISIBLE);
		}
   }

}
