/*
 * Lets the user pick a start and end point within the current song and play them back before
 * accepting. The trim is written to the SongInfo held by ApplicationState on every range change,
 * so "use" only has to return RESULT_OK. Two range listeners keep startPosition and endPosition
 * (in milliseconds) in step with the RangeSeekBar. The SoundCloud variant keeps a fixed 30-second
 * window. A MediaPlayer is rebuilt in preparePlayer on each onResume and released in onPause.
 * While playing, a Handler polls the position every 300 ms to move the progress bar and stop at
 * the trim end.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar;
import com.cyrotro.picplaypost.ui.controls.RangeSeekBar.OnRangeSeekBarChangeListener;
import com.cyrotro.picplaypost.utils.VideoUtils;

public class AudioTrimActivity extends Activity {
	// State variables
	// ---------------------------------------------------------------------------------------------
	private ApplicationState appState;
	/**
	 * Shared with ApplicationState, so trim values set here stay on the song object after the
	 * activity finishes.
	 */
	SongInfo songInfo;
	private int songType;

	// UI Views
	// ---------------------------------------------------------------------------------------------
	private RelativeLayout controlsContainer, artContainer;
	private ProgressBar progressBar;
	TextView startTimeView, stopTimeView;
	private TextView artistNameView, songNameView, albumNameView;
	private ImageView artImage;
	RangeSeekBar<Integer> rangeSeekBar; // View that holds the range slider for the start and end seeking
	private Button previewButton, leftButton, rightButton;

	// vars
	// ---------------------------------------------------------------------------------------------
	boolean prepared = false;
	MediaPlayer mediaPlayer;
	/**
	 * True between startPlayback and pausePlayback; the play-icon click and the art-container
	 * touch use it to pick the next state.
	 */
	boolean playing;

	// SoundCloud fields
	int startPosition = 0;
	int endPosition = 0;
	private final int previewLength = 30000; // constant 30 second preview to use for Soundcloud files

	/**
	 * Seek-bar progress is relative to the trim start: with startPosition 20000, progress 5000
	 * seeks the player to 25000.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				setPlayState(playing ? PlayState.PLAYING : PlayState.PAUSED);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Stops a pending hide of the play icon while the user is dragging.
			if (hideRunnable != null) {
				playImage.removeCallbacks(hideRunnable);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && mediaPlayer != null && prepared) {
				mediaPlayer.seekTo(startPosition + progress);
			}
		}
	};

	/** listen to changes in the SoundCloud Range SeekBar */
	OnRangeSeekBarChangeListener<Integer> soundCloudRangeListener = new OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			// Moving the start thumb pushes the end to start + 30000, so a start of 10000 gives an
			// end of 40000 and the window length stays fixed.
			if (minValue != startPosition) // if this is the minvalue being changed, sync up the maxposition
			{
				startPosition = minValue;
				// formatDuration takes whole seconds, so 45500 ms is shown as 45 seconds.
				String startTimeString = VideoUtils.formatDuration(startPosition / 1000);
				startTimeView.setText(startTimeString);
				songInfo.setTrimStart(startPosition);
				rangeSeekBar.setSelectedMinValue(startPosition);

				endPosition = startPosition + previewLength;
				String stopTimeString = VideoUtils.formatDuration(endPosition / 1000);
				stopTimeView.setText(stopTimeString);
				songInfo.setTrimEnd(endPosition);
				rangeSeekBar.setSelectedMaxValue(endPosition);
			} else if (maxValue != endPosition) // if this is the max value being changed, sync up the start position
			{
				endPosition = maxValue;
				String stopTimeString = VideoUtils.formatDuration(endPosition / 1000);
				stopTimeView.setText(stopTimeString);
				songInfo.setTrimEnd(endPosition);
				rangeSeekBar.setSelectedMaxValue(endPosition);

				// Moving the end thumb drags the start thumb back by 30000 ms, so an end of 50000
				// gives a start of 20000; an end below 30000 gives a start of 0.
				startPosition = Math.max(0, endPosition - previewLength);
				String startTimeString = VideoUtils.formatDuration(startPosition / 1000);
				startTimeView.setText(startTimeString);
				songInfo.setTrimStart(startPosition);
				rangeSeekBar.setSelectedMinValue(startPosition);
			}

			// Runs after either thumb moves so the progress bar maximum matches the new window
			// length.
			syncProgress();
		}
	};

	/** listen to changes in the Range SeekBar */
	OnRangeSeekBarChangeListener<Integer> rangeListener = new OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			// Unlike the SoundCloud listener, the two thumbs move independently here and each
			// updates only its own side.
			if (minValue != startPosition) // if this is the minvalue being changed, use normal behavior
			{
				startPosition = minValue;
				String startTimeString = VideoUtils.formatDuration(startPosition / 1000);
				startTimeView.setText(startTimeString);
				songInfo.setTrimStart(startPosition);
			}

			if (maxValue != endPosition) // if this is the max value being changed, use normal behavior
			{
				endPosition = maxValue;
				String stopTimeString = VideoUtils.formatDuration(endPosition / 1000);
				stopTimeView.setText(stopTimeString);
				songInfo.setTrimEnd(endPosition);

				if (prepared) {
				}
			}

			syncProgress();
		}
	};

	/******************/
	/** On Create */
	/******************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trim_audio);

		appState = (ApplicationState) getApplicationContext();

		songInfo = appState.getCurrentSongInfo();

		artistNameView = (TextView) findViewById(R.id.txArtistName);
		songNameView = (TextView) findViewById(R.id.txSongName);
		albumNameView = (TextView) findViewById(R.id.txAlbumName);

		artImage = (ImageView) findViewById(R.id.imgArt);
		controlsContainer = (RelativeLayout) findViewById(R.id.controlsContainer);
		artContainer = (RelativeLayout) findViewById(R.id.containerArt);
		playImage = (ImageView) findViewById(R.id.btnPlay);
		progressBar = (ProgressBar) findViewById(R.id.pbProgress);

		// Set listeners of audio preview button
		previewButton = (Button) findViewById(R.id.btn_preview);
		previewButton.setOnClickListener(previewClickListener);

		startTimeView = (TextView) findViewById(R.id.txStart);
		stopTimeView = (TextView) findViewById(R.id.txStop);

		// The trim first covers the whole song; readExtras may then narrow it to a 30-second
		// window for SoundCloud.
		startPosition = 0;
		endPosition = songInfo.getDuration();

		songInfo.setTrimStart(0);
		songInfo.setTrimEnd(songInfo.getDuration());
		appState.getMediaCache().reindexItems();
		
		// Must run before setupViews, which reads songType to choose the range listener and shows
		// the names and art that readExtras may overwrite.
		readExtras(getIntent().getExtras());
		setupViews();
		// Pushes startPosition and endPosition into the new range bar; setupViews alone leaves the
		// max thumb at the full duration.
		refreshRange();

		// onResume follows onCreate and calls preparePlayer again, so the first player built here
		// is released there.
		preparePlayer();
	}

	/**
	 * Reads Bundle extra data
	 * @param extras the extras to read
	 */
	private void readExtras(Bundle extras) {
		if (extras != null) {
			songType = extras != null ? extras.getInt("SONGTYPE") : 0;

			// The song type is compared to the SoundCloud layout id; any other value, or a missing
			// key (0), takes the normal full-length trim path.
			if (songType == R.layout.activity_soundcloud) {
				String soundCloudTitle = extras.getString("TITLE");

				if (soundCloudTitle != null) {
					// The SoundCloud title goes into the album field and the username into the
					// artist field; the title field then holds the fixed preview label.
					songInfo.setAlbum(soundCloudTitle);
				}

				artistNameView.setTextSize(12);

				String soundCloudArtist = extras.getString("USERNAME");

				if (soundCloudArtist != null) {
					songInfo.setArtist(soundCloudArtist);
				}

				songInfo.setTitle("Use 30 second preview");
				albumNameView.setTextSize(12);

				startPosition = 0;
				endPosition = startPosition + previewLength;
				songInfo.setTrimEnd(endPosition);

				byte[] bitmapData = extras.getByteArray("BITMAP");

				if (bitmapData != null) {
					songInfo.setAlbumArt(bitmapData);
				}
			}
		}
	}

	/**
	 * Prepares the media player for playback and initializes the MediaPlayer instance
	 */
	private void preparePlayer() {
		try {
			// A fresh player is built on each call; one left from onCreate or from a failed
			// prepare is released first, and prepared holds only once this one is prepared.
			prepared = false;
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mediaPlayer.setDataSource(this, songInfo.getUri());

			mediaPlayer.prepare();
			// Set only after prepare() succeeds; on failure the exception is logged and prepared
			// stays false.
			prepared = true;
			updating = true;

			setPlayState(PlayState.PAUSED);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("PPP-AudioTrimActivity", e.getMessage());
		}
	}

	public enum PlayState {
		JUST_STARTED,
		PLAYING,
		PAUSED
	}

	/** setup all the views for initial display */
	private void setupViews() {
		// The title field is shown in albumNameView and the album field in songNameView; blank
		// artist or title falls back to string resources.
		if (songInfo != null) {
			// setting text for the artist name and song.
			if (songInfo.getArtist() != null && !songInfo.getArtist().trim().equals("")) {
				artistNameView.setText(songInfo.getArtist());
			} else {
				artistNameView.setText(R.string.label_unknown_song_name);
			}

			if (songInfo.getTitle() != null && !songInfo.getTitle().trim().equals("")) {
				albumNameView.setText(songInfo.getTitle());
			} else {
				albumNameView.setText(R.string.label_unknown_artist);
			}

			if (songInfo.getAlbum() != null) {
				songNameView.setText(songInfo.getAlbum());
			} else {
				songNameView.setText("");
			}

			if (songInfo.getAlbumArt() != null) {
				artImage.setImageBitmap(BitmapFactory.decodeByteArray(songInfo.getAlbumArt(), 0, songInfo.getAlbumArt().length));
			} else {
				artImage.setImageResource(R.drawable.ic_music);
			}

			// The bar spans 0 to the full duration in milliseconds even for SoundCloud; only the
			// selected values are limited to the window.
			rangeSeekBar = new RangeSeekBar<Integer>(0, songInfo.getDuration(), this);

			if (songType == R.layout.activity_soundcloud) {
				rangeSeekBar.setOnRangeSeekBarChangeListener(soundCloudRangeListener);
			} else {
				rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
			}

			rangeSeekBar.setNotifyWhileDragging(true);
			rangeSeekBar.setPadding(15, getResources().getDimensionPixelSize(R.dimen.padding_range_bar), 15, getResources().getDimensionPixelSize(R.dimen.padding_range_bar_bottom));
			// The id lets the preview button below be anchored under this bar with a BELOW rule.
			rangeSeekBar.setId(R.id.skSong);

			// setting text on the seek bar thumbs and changing the text color
			rangeSeekBar.setMinThumbText(getResources().getString(R.string.label_start_thumb));
			rangeSeekBar.setMaxThumbText(getResources().getString(R.string.label_end_thumb));
			rangeSeekBar.setShowThumbsText(true);
			rangeSeekBar.setThumbTextColor(Color.WHITE);
			rangeSeekBar.setThumbTextSize(20);

			rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getAbsoluteMaxValue());

			// setting default end time.
			String stopTimeString = VideoUtils.formatDuration(songInfo.getDuration() / 1000);
			stopTimeView.setText(stopTimeString);

			RelativeLayout.LayoutParams rangeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rangeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rangeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rangeParams.addRule(RelativeLayout.LEFT_OF, startTimeView.getId()); // places this view to the left of the start time text view
			rangeParams.setMargins(16, 0, 16, 15);

			controlsContainer.addView(rangeSeekBar, rangeParams);

			// The preview button is re-anchored from its layout position to sit under the range
			// bar that is added in code.
			RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) previewButton.getLayoutParams();
			buttonParams.removeRule(RelativeLayout.BELOW);
			buttonParams.addRule(RelativeLayout.BELOW, rangeSeekBar.getId());
			controlsContainer.requestLayout();

			playImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (playing) {
						pausePlayback(false);
					} else {
						startPlayback(false);
					}
				}
			});

			artContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (playing) {
						setPlayState(PlayState.PLAYING);
					} else {
						setPlayState(PlayState.PAUSED);
					}

					// Returning false leaves the touch unconsumed; the touch only re-shows the
					// play icon for the current state.
					return false;
				}
			});

		} else {
			artistNameView.setVisibility(View.GONE);
			albumNameView.setVisibility(View.GONE);
			songNameView.setVisibility(View.GONE);
			artImage.setVisibility(View.GONE);
			rangeSeekBar.setEnabled(false);
			previewButton.setEnabled(false);
			leftButton.setEnabled(false);
			rightButton.setEnabled(false);
		}
	}

	/** Syncs the progress bar with the progress of the <code>MediaPlayer</code> */
	final void syncProgress() {
		// Example: start 0, end 60000 and progress 45000; dragging the end to 40000 makes length
		// 40000, so progress is reset and playback restarts from the trim start.
		int length = this.endPosition - this.startPosition;
		progressBar.setMax(length);

		if (progressBar.getProgress() > length) {
			progressBar.setProgress(0);

			if (playing) {
				startPlayback(true);
			} else {
				mediaPlayer.seekTo(startPosition);
			}
		}
	}

	private void updateProgress(int pos) {
		// A position before the trim start, such as after an outside seek, restarts playback from
		// startPosition.
		if (pos < startPosition) {
			progressBar.setProgress(0);
			startPlayback(true);
		}

		// Progress is the offset from the trim start: position 25000 with start 20000 gives 5000.
		int length = pos - this.startPosition;
		progressBar.setProgress(length);
	}


	private void refreshRange() {
		rangeSeekBar.setSelectedMinValue(startPosition);
		rangeSeekBar.setSelectedMaxValue(endPosition);
		syncProgress();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trim, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_use) {
			this.setResult(RESULT_OK);
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	// Preview playback methods
	// ---------------------------------------------------------------------------------------------
	protected Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 12345 is the polling tick that startPlayback sends; it sends itself again
			// every 300 ms while updating is true.
			switch (msg.what) {
				case 12345:

					if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
						int pos = mediaPlayer.getCurrentPosition();

						// Passing the trim end pauses and rewinds to startPosition, so the preview
						// plays only the selected range.
						if (pos > endPosition) {
							pausePlayback(true);
						}

						updateProgress(pos);
					}

					if (updating) {
						Message nextMessage = obtainMessage(12345);
						sendMessageDelayed(nextMessage, 300L);
					}
					break;

				default:
					break;
			}
		}
	};

	ImageView playImage;

	/**
	 * Controls whether the polling tick reschedules itself; pausePlayback and onDestroy set it
	 * false to end the loop.
	 */
	boolean updating;

	/**
	 * OnClickListener for preview button. Starts preview playback from the trim start
	 */
	private View.OnClickListener previewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignored until preparePlayer has succeeded; preview always restarts from the trim
			// start.
			if (prepared) {
				startPlayback(true);
			}
		}
	};


	/**
	 * The pending icon-hide task, kept so that a later state change can cancel it before it fires.
	 */
	Runnable hideRunnable = null;

	public void setPlayState(PlayState state) {
		// Remove old runnable
		if (hideRunnable != null) {
			// Without this, a hide scheduled for an earlier state could hide the icon just shown
			// for the new one.
			playImage.removeCallbacks(hideRunnable);
		}

		// The tag records whether the icon has already switched to pause: after 1 s the play icon
		// becomes pause, and after another second it is hidden.
		if (state == PlayState.JUST_STARTED) {
			playImage.setImageResource(R.drawable.ic_play);
			playImage.setVisibility(View.VISIBLE);
			playImage.setTag(false);

			hideRunnable = new Runnable() {
				@Override
				public void run() {
					if (!(Boolean) playImage.getTag()) {
						playImage.setImageResource(R.drawable.ic_pause);
						playImage.setTag(true);

						playImage.postDelayed(this, 1000);
					} else {
						playImage.setImageResource(R.drawable.ic_play);
						playImage.setVisibility(View.GONE);
					}
				}
			};

			playImage.postDelayed(hideRunnable, 1000);
		} else if (state == PlayState.PAUSED) {
			playImage.setImageResource(R.drawable.ic_play);
			playImage.setVisibility(View.VISIBLE);
		} else if (state == PlayState.PLAYING) {
			playImage.setImageResource(R.drawable.ic_pause);
			playImage.setVisibility(View.VISIBLE);

			// Playing shows the pause icon and hides it after 2 s.
			hideRunnable = new Runnable() {
				@Override
				public void run() {
					playImage.setImageResource(R.drawable.ic_pause);
					playImage.setVisibility(View.GONE);
				}
			};

			playImage.postDelayed(hideRunnable, 2000);

		}

	}

	private void startPlayback(boolean seekToStart) {
		// Seeking before start() makes playback begin at the trim start rather than where the
		// player last stopped.
		if (seekToStart) {
			mediaPlayer.seekTo(startPosition);
		}

		playing = true;
		setPlayState(PlayState.JUST_STARTED);
		mediaPlayer.start();
		updating = true;
		// Sends the first polling tick at once; handleMessage keeps it going while updating stays
		// true.
		progressHandler.sendEmptyMessage(12345);
	}

	final void pausePlayback(boolean seekToStart) {
		playing = false;
		setPlayState(PlayState.PAUSED);
		mediaPlayer.pause();
		// Stops the polling tick from rescheduling, so the progress bar freezes at its last value.
		updating = false;

		if (seekToStart) {
			mediaPlayer.seekTo(startPosition);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The player is paused, rewound and released only if it was prepared; onResume builds a
		// new one.
		if (prepared) {
			pausePlayback(true);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		updating = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		preparePlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops only a player that was prepared and not already released in onPause.
		if (prepared && mediaPlayer != null) {
			mediaPlayer.stop();
		}

		// Ends the polling loop so no further ticks are scheduled after the activity is destroyed.
		updating = false;
	}

}
