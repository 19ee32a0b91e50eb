/*
 * Shows a looping preview of a Giphy clip whose URLs and details arrive as intent extras. On the
 * single menu action it downloads the original media, saves it into the Giphy cache and returns
 * the file Uri to the caller. onCreate fills the info text and starts the VideoView, and the
 * prepared listener then loops playback and hides the progress bar. The menu action stops the
 * preview and posts an analytics event through the handler. It then subscribes to a download that
 * runs on an IO thread and delivers its result on the main thread. Success sets RESULT_OK and
 * finishes, and failure restores the menu so the user can retry; onDestroy stops playback and
 * drops any pending download.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.cyrotro.picplaypost.utils.OnlineContentCachingUtil;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.text.DecimalFormat;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class GiphyPlayerActivity extends Activity {

    private final String logTag = GiphyPlayerActivity.class.getSimpleName();

    /**
     * These four fields are package-private so GiphyPlayerActivity$$ViewInjector can assign them
     * during ButterKnife.inject.
     */
    VideoView videoView;
    TextView textView;
    ProgressBar progressBar;
    RelativeLayout container;

    /**
     * Kept so onOptionsItemSelected can read the ORIGINALURL, SOURCE and MEDIANAME extras later.
     */
    private Intent intent;
    /**
     * Assigned in onCreateOptionsMenu, disabled while a download runs and re-enabled when the
     * download fails.
     */
    MenuItem singleItemMenu;

    private Handler handler;
    GiphyPlayerActivity activity;

    OnlineContentCachingUtil cachingUtil;
    /**
     * Stays null until the menu action starts a download; onDestroy unsubscribes it when set.
     */
    private Subscription subscription;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
        setContentView(R.layout.activity_giphy_player);
        // Must follow setContentView, or the injector finds none of the required views and throws.
        ButterKnife.inject(this);

        Timber.tag(logTag);

        activity = this;

        // Stays visible until the player reports prepared or error, and is shown again during the
        // download.
        progressBar.setVisibility(ProgressBar.VISIBLE);

        //Use handler for post runnable later
        handler = new Handler();

        // All cache paths are resolved under the external storage root.
        cachingUtil = new OnlineContentCachingUtil(getApplicationContext(), Environment.getExternalStorageDirectory().getPath());
        subscription = null;

        intent = getIntent();
        if(intent != null ) {
            String sourceURL = intent.getStringExtra("SOURCE");
            String videoURL = intent.getStringExtra("VIDURL");
            // Missing dimension or size extras fall back to -1.
            int width = intent.getIntExtra("WIDTH", -1);
            int height = intent.getIntExtra("HEIGHT", -1);
            int size = intent.getIntExtra("SIZE", -1);

            // formatFileSize rejects values below 1, so the SIZE extra must be present and
            // positive or building this text throws. For example, width 480, height 270 and size
            // 2048 give "DIMENSION: 480x270" and "Size:2 KB".
            String tempStr =
                            "GIF" + "\n" +
                            "SOURCE:" + sourceURL + "\n" +
                            "DIMENSION: " + String.valueOf(width) + "x" + String.valueOf(height) + "\n" +
                            "Size:" + formatFileSize(size);
            textView.setText(tempStr);
            textView.invalidate();

            Uri videoUri = Uri.parse(videoURL);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Looping keeps the short clip replaying until the user picks it or leaves.
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();

                    progressBar.setVisibility(ProgressBar.GONE);
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progressBar.setVisibility(ProgressBar.GONE);
                    // Returning true reports the error as handled, so the player does not go on to
                    // call a completion listener.
                    return true;
                }
            });

        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onStart ()
    {
        super.onStart();
        // Paired with activityStop in onStop so the analytics library sees the activity's visible
        // span.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        // Playback is stopped only when the video is playing at destroy time.
        if (videoView != null && videoView.isPlaying())
            videoView.stopPlayback();

        if (subscription != null)
            subscription.unsubscribe();
    }

    // Create View options for single item
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.single_item, menu);

        // Set up the single menu item
        singleItemMenu = menu.findItem(R.id.idSingleItem);
        // Reuses the shared single-item menu and retitles it for this screen.
        singleItemMenu.setTitle(R.string.action_use);
        singleItemMenu.setVisible(true);

        return true;
    }

    //Handle action bar menu click events
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.idSingleItem:
                // Stop the preview before downloading the original media
                try {
                    // Listeners are cleared first so a late prepare cannot restart playback or
                    // hide the progress bar shown for the download.
                    videoView.setOnPreparedListener(null);
                    videoView.setOnErrorListener(null);

                    if (videoView.isPlaying())
                        videoView.stopPlayback();
                } catch (Exception ex) {
                    Timber.i(ex, "Exception with MediaPlayer");
                    // A player failure here skips the download entirely, but the item is still
                    // reported as handled.
                    break;
                }

                // Disabling the item stops a second download from starting while this one is in
                // flight.
                singleItemMenu.setEnabled(false);
                progressBar.setVisibility(ProgressBar.VISIBLE);

                // Original media from Giphy
                final String mediaUrl = intent.getStringExtra("ORIGINALURL");

                final String source = intent.getStringExtra("SOURCE");

                // Posted to the main thread handler; any tracker exception is logged rather than
                // allowed to break the download flow.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MapBuilder b = MapBuilder.createEvent("Giphy", "Download", source, null);

                            EasyTracker.getInstance(activity).send(b.build());

                        } catch (Exception e) {
                            Timber.e(e, "Exception");
                        }
                    }
                });

                final String outFileName = intent.getStringExtra("MEDIANAME");

                // The download runs on an IO scheduler, while the result, including the file save
                // below, is observed on the main thread. The returned subscription lets onDestroy
                // cancel it.
                subscription = new FlambeHttpClient(new OkHttpClient())
                        .download(mediaUrl)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<byte[]>() {
                            @Override
                            public void call(byte[] result) {
                                saveDownloadedGif(result);
                            }

                            public void saveDownloadedGif(byte[] result) {
                                // Trims the cache before writing, so the new file is not itself a
                                // candidate for removal.
                                String cacheDir = cachingUtil.getGiphyDir().get();
                                cachingUtil.trimGiphyCache();

                                // The saved file's Uri becomes the result data the caller
                                // receives.
                                Uri fileUri = Uri.fromFile(cachingUtil.saveFile(result, outFileName, cacheDir).get());

                                Intent i = new Intent();
                                i.setData(fileUri);
                                setResult(RESULT_OK, i);

                                // Closes this screen so the caller gets RESULT_OK together with
                                // the file Uri.
                                finish();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleDownloadError(throwable);
                            }

                            public void handleDownloadError(Throwable t) {
                                // Restores the controls so the user can try again; the activity
                                // stays open.
                                singleItemMenu.setEnabled(true);
                                progressBar.setVisibility(ProgressBar.GONE);
                                Timber.e(t, "Failed down load to memory");
                            }
                        });

                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Picks the first divider, largest first, that the value reaches, and formats with that unit.
     * For example, 1536 skips TB, GB and MB, matches 1024, and gives "1.5 KB"; 500 falls through
     * to "500 B". Because values below 1 throw and the divider 1 matches every other value, the
     * result is never null.
     */
    private static String formatFileSize(long value)
    {
        long[] dividers = new long[] { 1024L * 1024L * 1024L * 1024L, 1024L * 1024L * 1024L, 1024L * 1024L, 1024L, 1L };
        String[] units = new String[] {"TB", "GB", "MB", "KB", "B" };
        if(value < 1)
            throw new IllegalArgumentException("Invalid file size: " + value);
        String result = null;
        for(int i = 0; i < dividers.length; i++){
            final long divider = dividers[i];
            if(value >= divider){
                result = format(value, divider, units[i]);
                break;
            }
        }
        return result;
    }

    private static String format(long value, long divider, String unit)
    {
        // Divider 1 skips the division, and the pattern keeps at most one decimal with thousands
        // grouping. For example, 2,500,000 / 1,048,576 ≈ 2.38 gives "2.4 MB".
        double result = divider > 1 ? (double) value / (double) divider : (double) value;
        return new DecimalFormat("#,##0.#").format(result) + " " + unit;
    }

}
