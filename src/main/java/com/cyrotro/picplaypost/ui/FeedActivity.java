/*
 * Shows a grid of featured posts fetched from ExplorerApi and opens FeedPlayerActivity for a
 * tapped item. onCreate injects progressBar and gridView through ButterKnife, shows the spinner,
 * sizes the grid from resources and starts the feature search on an IO thread, handling its
 * results on the main thread. A non-empty result builds an ExplorerFeedAdapter whose click
 * callback copies the tapped holder's fields into intent extras, and an error hides the spinner
 * and shows a centred custom toast.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.manager.explorer.ExplorerApi;
import com.cyrotro.picplaypost.manager.explorer.model.FeaturedItems;
import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter;
import com.cyrotro.picplaypost.ui.controls.listview.GridViewForGiphy;
import com.cyrotro.picplaypost.utils.InternetStatus;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class FeedActivity extends PPPBaseActivity {

    View progressBar;

    GridViewForGiphy gridView;

    /**
     * Auxiliar members
     */
    private final String logTag = FeedActivity.class.getSimpleName();
    private Handler handler;
    private DisplayMetrics displayMetrics;
    /**
     * Self-reference used inside the anonymous callbacks to reach the application context.
     */
    FeedActivity activity;
    /**
     * Overwritten in onCreate from the feed_grid_dimension resource, which both sides use, so grid
     * cells are square.
     */
    int itemWidth = 120;
    int itemHeight = 120;
    private int columnCount = 2;
    /**
     * One layout-parameter object handed to the adapter for sizing every item.
     */
    AbsListView.LayoutParams itemLayoutParams;

    List<Featureditem> featuredItems;

    ExplorerFeedAdapter feedAdapter;

    private ExplorerApi explorerApi;

    /**
     * LifeCycle members
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_right);
        setContentView(R.layout.activity_feed);
        activity = this;
        // Must follow setContentView, because it looks views up by id; it fills progressBar and
        // gridView, which are used right below.
        ButterKnife.inject(this);
        handler = new Handler();
        Timber.tag(logTag);

        explorerApi = PicPlayPostModule.getInstance().createExplorerApi();
        // Being offline only produces a warning; the request is still made and its error path
        // reports the failure.
        if (!(new InternetStatus(getApplicationContext())).isConnected()) {
            showToast(getResources().getString(R.string.no_internet_connection));
        }
        // The spinner stays visible and the grid hidden until items arrive.
        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);


        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // The column count comes from an integer resource and is applied to the grid below.
        columnCount = getResources().getInteger(R.integer.feed_grid_count);

        // getDimension returns pixels as a float, and the cast drops the fraction.
        itemWidth =  (int) getResources().getDimension(R.dimen.feed_grid_dimension);
        itemHeight =  (int) getResources().getDimension(R.dimen.feed_grid_dimension);
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);

        gridView.setNumColumns(columnCount);

        // The search runs on an IO thread and the callbacks run on the main thread, where views
        // may be changed.
        explorerApi.searchFeatureItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FeaturedItems>() {
                               @Override
                               public void call(FeaturedItems featuredItemsEnvelop) {
                                   onFeaturedItemsLoaded(featuredItemsEnvelop);
                               }

                               public void onFeaturedItemsLoaded(FeaturedItems featuredItemsEnvelop) {

                                   featuredItems = featuredItemsEnvelop.getFeatureditems();

                                   int results = featuredItems.size() > 0 ? featuredItems.size() - 1 : 0;

                                   // An empty list leaves the spinner showing and the grid hidden.
                                   if (featuredItems != null && featuredItems.size() >= 1) {
                                       progressBar.setVisibility(View.GONE);
                                       // Each tap hands the item's holder to openFeedPlayer.
                                       feedAdapter = new ExplorerFeedAdapter(activity.getApplicationContext(), 0, featuredItems,
                                               itemLayoutParams,
                                               new ExplorerFeedAdapter.ItemClicked() {
                                                   @Override
                                                   public void onItemClick(ExplorerFeedAdapter.Holder item) {
                                                       openFeedPlayer(item);
                                                   }
                                               },
                                               itemWidth, itemHeight
                                       );
                                       gridView.setVisibility(View.VISIBLE);
                                       gridView.setAdapter(feedAdapter);
                                   }


                               }
                           }
                        ,
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onSearchError(throwable);
                            }

                            // Logs the failure, hides the spinner and leaves the grid hidden.
                            public void onSearchError(Throwable throwable) {
                                Timber.e(throwable, "Exception searchFeatureItem");
                                progressBar.setVisibility(View.GONE);
                                showToast(getResources().getString(R.string.no_result_found));
                            }
                        });
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Options MENU
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the holder's post, user and frame fields into extras for FeedPlayerActivity,
     * including the profile icon as a Bitmap. A media type containing "IMAGE" sends thumbUrl as
     * URL_MEDIA, and any other type, such as "VIDEO", sends videoUrl.
     */
    private void openFeedPlayer(ExplorerFeedAdapter.Holder holder) {
        Intent feedPlayer = new Intent(this, FeedPlayerActivity.class);

        feedPlayer.putExtra("FRAME_IDX", holder.frameType);
        feedPlayer.putExtra("FRAME_RATIO", holder.frameRatioType);
        feedPlayer.putExtra("DESCRIPTION", holder.userDescription);
        feedPlayer.putExtra("PROFILE_NAME", holder.userName);
        feedPlayer.putExtra("URL_OF_INSTAGRAM_USER", holder.originalUrl);
        feedPlayer.putExtra("MEDIA_ID", holder.postId);

        feedPlayer.putExtra("SOCIAL_TYPE_GROUP", holder.socialType);
        feedPlayer.putExtra("URL_ORIGINAL", holder.sourceUrl);

        // The cache is built first so that getDrawingCache returns a bitmap of the icon as
        // currently drawn.
        holder.profileIcon.buildDrawingCache();
        Bitmap imageCache = holder.profileIcon.getDrawingCache();
        feedPlayer.putExtra("PROFILE_ICON", imageCache);

        feedPlayer.putExtra("MEDIA_TYPE", holder.mediaType);

        if (holder.mediaType.contains("IMAGE")) {
            feedPlayer.putExtra("URL_MEDIA", holder.thumbUrl);
        } else {
            feedPlayer.putExtra("URL_MEDIA", holder.videoUrl);
        }
        startActivity(feedPlayer);
    }

    /**
     * Helper functions here!
     */
    final void showToast(String message) {
        View toastButton = View.inflate(getApplicationContext(), R.layout.toast_layout, null);
        toastButton.setBackgroundResource(android.R.color.black);
        TextView textView = (TextView) toastButton.findViewById(R.id.text);
        textView.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastButton);
        toast.show();
    }
}
