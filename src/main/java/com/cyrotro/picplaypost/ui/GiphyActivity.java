/*
 * Lets the user pick a GIF from a Giphy grid. It loads trending results on start and search
 * results on each submitted query, previews one tapped cell at a time as a looping video, and
 * hands the chosen item to GiphyPlayerActivity. Every request goes through load, which cancels the
 * earlier subscription and preview, runs the request on the io scheduler and swaps in a new
 * adapter on the main thread. The selected field holds the one row being previewed; stopPreview
 * resets it. A successful player result is returned to this activity's caller, and the activity
 * finishes.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.VideoView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.giphy.GiphyManager;
import com.cyrotro.picplaypost.manager.giphy.GiphyService;
import com.cyrotro.picplaypost.manager.giphy.models.GiphyResult;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter;
import com.cyrotro.picplaypost.utils.InternetStatus;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Grid of Giphy GIFs, trending on open and found by keyword on search. Tapping a cell shows its
 * buttons and previews it in place; either button opens GiphyPlayerActivity, whose file Uri result
 * is passed back to the caller.
 */
public class GiphyActivity extends PPPBaseActivity implements GiphyAdapter.ItemClicked {

    private static final String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";
    /**
     * Number of results asked of the service, for both trending and search requests.
     */
    private static final int LIMIT = 50;
    /**
     * Grid column count; it also divides the screen width to size each square cell.
     */
    private static final int COLUMNS = 3;
    /**
     * Request code that onActivityResult matches to recognise the player's result.
     */
    private static final int REQUEST_PLAYER = 1;

    SearchView searchView;
    GridView gridView;
    ProgressBar progressBar;

    private GiphyService service;
    private AbsListView.LayoutParams itemLayoutParams;
    /**
     * The current request, kept so that a newer load or onDestroy can unsubscribe it and a stale
     * response cannot replace the grid.
     */
    private Subscription subscription;
    /**
     * Holder of the row currently previewing, or null; at most one row previews at a time.
     */
    private GiphyAdapter.Holder selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy);
        Timber.tag(GiphyActivity.class.getSimpleName());

        searchView = (SearchView) findViewById(R.id.idGiphySearchView);
        gridView = (GridView) findViewById(R.id.idGiphyGridView);
        progressBar = (ProgressBar) findViewById(R.id.idGiphyProgressBar);

        // Cells are square and sized from the screen width, e.g. a 1080-pixel-wide screen gives
        // 360x360 cells.
        int cell = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        itemLayoutParams = new AbsListView.LayoutParams(cell, cell);
        gridView.setNumColumns(COLUMNS);

        // This only warns; loading still starts, and a failed request ends in the error handler of
        // load.
        if (!new InternetStatus(getApplicationContext()).isConnected()) {
            Toast.makeText(this, R.string.label_no_internet_connection, Toast.LENGTH_LONG).show();
        }

        service = GiphyManager.defaultService(GIPHY_API_KEY);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Each submit replaces the grid with a new result; the field loses focus first.
                load(service.search(query, LIMIT));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default behaviour, so searches run only on
                // submit.
                return false;
            }
        });
        // Trending results fill the grid until the first search is submitted.
        load(service.trending(LIMIT));
    }

    private void load(Observable<GiphyResult> request) {
        // Cancels the earlier request so that its late result cannot overwrite the newer one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // The rows of the old adapter are about to be replaced, so the previewed holder is reset
        // first.
        stopPreview();
        progressBar.setVisibility(View.VISIBLE);
        subscription = request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GiphyResult>() {
                    @Override
                    public void call(GiphyResult result) {
                        progressBar.setVisibility(View.GONE);
                        // A fresh adapter is built for each result, with this activity as the
                        // ItemClicked callback for both detail and play taps.
                        gridView.setAdapter(new GiphyAdapter(GiphyActivity.this, 0, result.getData(),
                                itemLayoutParams, GiphyActivity.this));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the spinner hides and any previous grid stays; the error only
                        // goes to the log.
                        progressBar.setVisibility(View.GONE);
                        Timber.e(throwable, "Failed to load GIFs");
                    }
                });
    }

    /**
     * Shows the tapped row's buttons and plays its clip in place, looping, instead of the still.
     */
    @Override
    public void onDetailClick(View row) {
        // The row view carries its Holder as its tag.
        final GiphyAdapter.Holder holder = (GiphyAdapter.Holder) row.getTag();
        // A second tap on the row already previewing is ignored, so its playback is not restarted.
        if (holder == selected) {
            return;
        }
        // Stops the earlier row before this one becomes the selected row.
        stopPreview();
        selected = holder;
        holder.getControlGroup().setVisibility(View.VISIBLE);
        holder.getProgressBar().setVisibility(View.VISIBLE);
        holder.prepareVideo();

        VideoView video = holder.getVideo();
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping makes the preview repeat until stopPreview; only once the video is
                // prepared is the still image swapped for it.
                mediaPlayer.setLooping(true);
                holder.getProgressBar().setVisibility(View.GONE);
                holder.showVideo();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so the default error dialog is not
                // shown and the still image stays.
                holder.getProgressBar().setVisibility(View.GONE);
                holder.showImage();
                return true;
            }
        });
        video.setVideoURI(Uri.parse(holder.getVideoUrl()));
        video.start();
    }

    @Override
    public void onPlayClick(View button) {
        // The button can sit deep inside the row, so parents are climbed until the view tagged
        // with the Holder is found.
        View row = button;
        while (!(row.getTag() instanceof GiphyAdapter.Holder)) {
            row = (View) row.getParent();
        }
        GiphyAdapter.Holder holder = (GiphyAdapter.Holder) row.getTag();

        Intent intent = new Intent(this, GiphyPlayerActivity.class);
        // Extras passed to the player; MEDIANAME is the Giphy id with a .gif suffix, e.g. id abc
        // gives abc.gif.
        intent.putExtra("SOURCE", holder.getSource());
        intent.putExtra("VIDURL", holder.getVideoUrl());
        intent.putExtra("WIDTH", holder.getWidth());
        intent.putExtra("HEIGHT", holder.getHeight());
        intent.putExtra("SIZE", holder.getSize());
        intent.putExtra("ORIGINALURL", holder.getOriginalUrl());
        intent.putExtra("MEDIANAME", holder.getGiphyId() + ".gif");
        // Stops the in-place preview so that it does not keep playing behind the player.
        stopPreview();
        startActivityForResult(intent, REQUEST_PLAYER);
    }

    private void stopPreview() {
        if (selected != null) {
            if (selected.getVideo().isPlaying()) {
                selected.getVideo().stopPlayback();
            }
            // Hides the buttons and spinner, shows the still again, then clears selected so the
            // next tap on this row previews it anew.
            selected.getProgressBar().setVisibility(View.GONE);
            selected.getControlGroup().setVisibility(View.GONE);
            selected.showImage();
            selected = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled player, or one that returns no data, leaves the picker open for another
        // choice.
        if (requestCode == REQUEST_PLAYER && resultCode == RESULT_OK && data != null) {
            // The player's Intent is forwarded unchanged, so the caller receives the same data.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stops the preview while the activity is hidden.
        stopPreview();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ends any pending request so its callback does not touch the views of a destroyed
        // activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
