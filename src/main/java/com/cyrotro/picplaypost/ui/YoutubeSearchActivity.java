/*
 * Lets the user search YouTube, lists the results, opens a chosen video in YouTubePlayerActivity
 * and hands a video URI back to its own caller. onCreate binds the views, then subscribes to two
 * observables: one restores the last results kept in ApplicationState, the other waits for an
 * overscroll pull on the list. Submitting a query runs YouTubeApi.searchVideos off the main
 * thread, saves the query and results to ApplicationState and rebuilds the adapter, while item
 * clicks go through ClickedItem. When the player returns a result carrying a "use" extra, its data
 * URI is passed on with RESULT_OK and this activity finishes.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.youtube.YouTubeApi;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.cyrotro.picplaypost.ui.adapters.YouTubeSearchAdapter;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyListView;
import com.cyrotro.picplaypost.utils.InternetStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.common.base.Optional;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Field-initialised members such as clickedItemListener, searchObservable and scrollObservable are
 * built before onCreate, but their bodies touch views and appState only when called or subscribed,
 * which happens after injection.
 */
public class YoutubeSearchActivity extends PPPBaseActivity {

    // Views bound by YoutubeSearchActivity$$ViewInjector
    View backgroundContainer;
    SearchView searchView;
    ListView listView;
    TextView searchingText;
    TextView cancelSearchButton;
    ProgressBar progressBar;


    /**
     * Holds the first media controller and its text, shown together before results load and hidden
     * once results or an error arrive.
     */
    List<View> mediaPlayGroup;

    /**
     * The application object, cast in onCreate; the last query and results are kept there so they
     * outlast this activity.
     */
    ApplicationState    appState;

    private final String tag = YoutubeSearchActivity.class.getSimpleName();

    /**
     * Created on the thread that constructs the activity, normally the main thread, so runnables
     * posted to it can touch views.
     */
    Handler             handler             = new Handler();

    /**
     * The most recent result set, coming either from the restored state or from a new search.
     */
    Videos              videos              = null;
    YouTubeSearchAdapter adapter            = null;

    /**
     * Equals this after onCreate; the anonymous classes use it as a context.
     */
    YoutubeSearchActivity activity;

    /**
     * Built at field initialisation with this, so the same listener goes into every adapter this
     * activity creates.
     */
    ClickedItem clickedItemListener = new ClickedItem(this);

    // Subscription
    private Subscription    scrollSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_from_top);
        setContentView(R.layout.activity_youtube);

        appState = (ApplicationState) getApplicationContext();

        // Injection needs the content view to be set first, since the injector looks the views up
        // in it; every later step uses the bound fields.
        ButterKnife.inject(this);
        Timber.tag(tag);

        activity = this;

        // Any exception here is logged by its message only and skips the remaining setup steps,
        // the subscriptions included.
        try {
            InternetStatus status = new InternetStatus(getApplicationContext());
            boolean netStatus = status.isConnected();
            // A missing connection only shows a warning; setup goes on.
            if (!netStatus) {
                showNoInternetToast(getResources().getString(R.string.label_no_internet_connection));
            }

            // Get textview from search view
            int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            // getIdentifier resolves the SearchView's internal text field by its full platform
            // name, so that its text colour can be set to black.
            searchText = (TextView) searchView.findViewById(id);
            searchText.setTextColor(Color.BLACK);
            searchView.setOnClickListener(searchViewClickListener);
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.clearFocus();

            displayMetrics = new DisplayMetrics();
            // Real metrics cover the full display, including the areas that system bars occupy.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

            // Shows both media controller views until results arrive.
            ButterKnife.apply(mediaPlayGroup, mediaPlayGroupSetter, true);

            searchingText.setVisibility(View.GONE);

            // Subscribing runs loadSavedSearchState at once. It emits only when saved videos
            // exist, and observeOn moves the callback to the main thread. With nothing saved, no
            // callback runs and the list stays empty.
            searchObservable
                .subscribe(
                    new Action1<Object>() {
                        @Override
                        public void call(Object object) {
                            // An emission happens only after getYouTubeVideos was found present,
                            // so get() has a value here.
                            videos =  appState.getYouTubeVideos().get();
                            List<Item> items = null;
                            if (videos.getItems().isPresent()) {
                                items = videos.getItems().get();
                            }

                            if (items != null) {
                                // Rows come from items, and each click is routed to
                                // clickedItemListener.
                                adapter = new YouTubeSearchAdapter(activity.getApplicationContext(), 0, items, clickedItemListener );
                                listView.setAdapter(adapter);
                                searchingText.setVisibility(View.GONE);
                            }
                            ButterKnife.apply(mediaPlayGroup, mediaPlayGroupSetter, false);
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "Failed getItems");
                        }
                    }
                );

            // The red line layout is added as a header that sits above the rows.
            View redLine = getLayoutInflater().inflate(R.layout.red_line_horizontal, null);
            listView.addHeaderView(redLine);

            // The observable completes after the first qualifying pull, so the bar shows at most
            // once per subscription; 1000 ms after that event the bar is hidden again.
            scrollSubscription = scrollObservable
                .subscribe(
                    new Action1<Object>() {
                        @Override
                        public void call(Object object) {
                            handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }, 1000
                            );
                        }
                    },
                    new Action1<Throwable> () {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "Failed");
                        }
                    }
                );

        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_item, menu);
        // The item is titled from action_use and starts hidden.
        useMenuItem = menu.findItem(R.id.idSingleItem);
        useMenuItem.setTitle(getResources().getString(R.string.action_use));
        useMenuItem.setVisible(false);
        return true;
    }

    /**
     * Handle clicks on menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Selecting the single item closes the screen without setting a result here.
        if (id == R.id.idSingleItem) {
            YoutubeSearchActivity.this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted; only a RESULT_OK reply whose "use" extra is present is
        // forwarded, its data URI copied into a new intent for this activity's caller.
        if (resultCode == RESULT_OK) {
            if ( data.getStringExtra("use") != null) {
                Uri playUrl = data.getData();
                Intent returnIntent = new Intent();
                returnIntent.setData(playUrl);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }


    @Override
    public void onDestroy() {
        // Unsubscribing stops the scroll events; the listener stays set on the list but no longer
        // emits, because its check sees the subscriber as unsubscribed.
        if (scrollSubscription != null) {
            scrollSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Static, with an explicit activity reference. Each click starts YouTubePlayerActivity for a
     * result with request code 101, passing the item's video id under "videoid".
     */
    static class ClickedItem implements YouTubeSearchAdapter.ItemClicked {
        final YoutubeSearchActivity activity;

        ClickedItem(YoutubeSearchActivity activity1) {
            activity = activity1;
        }

        @Override
        public void onItemClick( YouTubeSearchAdapter.Holder holder) {
            Intent intent = new Intent(activity, YouTubePlayerActivity.class);
            intent.putExtra("videoid", holder.getVideoId());
            activity.startActivityForResult(intent, 101);
        }

    }

    /**
     * Expands the search view when it is clicked
     */
    private View.OnClickListener searchViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reacts only to clicks coming from the search view itself.
            int viewId = v.getId();
            if ( viewId == R.id.idYTSearchView) {
                searchView.onActionViewExpanded();
            }
        }
    };

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        // Handle text change
        @Override
        public boolean onQueryTextChange(String s) {


            // Returning true marks the change as handled, so nothing happens per keystroke.
            return true;
        }

        // Handle enter key
        @Override
        public boolean onQueryTextSubmit(String s) {
            // The background turns white and the searching label appears before the request
            // starts.
            backgroundContainer.setBackgroundResource(android.R.color.white);
            searchingText.setVisibility(View.VISIBLE);
            searchView.clearFocus();

            // The request runs on an io thread and its result comes back on the main thread, where
            // the views are updated; 50 is passed to YouTubeApi unchanged.
            YouTubeApi.searchVideos(s, 50)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    new Action1() {
                        @Override
                        public void call(Object o) {
                            handleSearchResults((Optional<Videos>) o);
                        }

                        public void handleSearchResults(Optional<Videos> videos_) {
                            // An absent Optional leaves every view as it is.
                            if (videos_.isPresent()) {
                                videos = videos_.get();
                                searchingText.setVisibility(View.GONE);
                                // Stores the query text and results in ApplicationState, which
                                // loadSavedSearchState reads when this screen is next created.
                                appState.saveYouTubeData(searchView.getQuery().toString(), videos);
                                ButterKnife.apply(mediaPlayGroup, mediaPlayGroupSetter, false);

                                List<Item> items = null;
                                if (videos.getItems().isPresent()) {
                                    items = videos.getItems().get();
                                }
                                if (items != null) {
                                    adapter = new YouTubeSearchAdapter(activity.getApplicationContext(), 0, items, clickedItemListener );
                                    listView.setAdapter(adapter);
                                }
                            }
                        }
                    },
                    new Action1() {
                        @Override
                        public void call(Object o) {
                            handleSearchError((Throwable) o);
                        }

                        public void handleSearchError(Throwable throwable) {
                            // On failure the label and media views are hidden as well, so the
                            // screen leaves its searching state; the error is only logged.
                            searchingText.setVisibility(View.GONE);
                            ButterKnife.apply(mediaPlayGroup, mediaPlayGroupSetter, false);

                            Timber.e(throwable, "search videos");
                        }
                    }
                );



            // Report the search to analytics
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the current callback returns, and the event's label is the query
                    // text read from searchView at that moment.
                    MapBuilder hitBuilder =
                        MapBuilder.createEvent("YouTubeSearch", "Search",
                            searchView.getQuery().toString(), null);
                    EasyTracker.getInstance(activity).send(hitBuilder.build());
                }
            });

            // True tells SearchView that the submit is handled, so it does not launch its own
            // search action.
            return true;
        }


    };

    /**
     * ButterKnife.apply calls set on each view of a list with one shared value: true shows the
     * view, and false removes it from layout with GONE.
     */
    final ButterKnife.Setter<View, Boolean> mediaPlayGroupSetter = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean value, int index) {
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Each subscription reruns loadSavedSearchState on the subscribing thread and delivers the
     * emission on the main thread.
     */
    Observable<Object> searchObservable =
        Observable.create(
            new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    loadSavedSearchState(subscriber);
                }

                public void loadSavedSearchState(Subscriber<? super Object> subscriber) {

                    if (appState.getYouTubeVideos().isPresent()) {

                        String query = "";
                        if (appState.getYouTubeQueryText().isPresent()) {
                            query = appState.getYouTubeQueryText().get();
                        }
                        // The saved query goes in as a hint, not as text, and an absent query
                        // gives an empty hint; setIconified(false) opens the field.
                        searchView.setQueryHint(query);
                        searchView.setIconified(false);
                        // Emits a single null as a signal, then completes.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }
            }
        )
        .observeOn(AndroidSchedulers.mainThread());


    /**
     * There is no observeOn here, so events arrive on the thread that calls onScrollChanged, which
     * is the UI thread for view scrolling.
     */
    Observable<Object> scrollObservable =
        Observable.create(
            new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    bindScrollListener(subscriber);
                }

                // listView is cast, so the layout must supply a BouncyListView at
                // idYTBouncyListView.
                public void bindScrollListener(final Subscriber<? super Object> subscriber) {
                    ((BouncyListView)listView).setScrollViewListener(new BouncyListView.ScrollViewListener() {
                        @Override
                        public void onScrollChanged(ListView view, int l, int t, int oldl, int oldt) {
                            // t goes negative when pulled down past the top. The event fires only
                            // once the overscroll reaches the list's maximum, for example t of
                            // -150 or less with a maximum of 150, and only while subscribed.
                            if (t <=  ((BouncyListView)view).getmMaxYOverscrollDistance() * -1 && !subscriber.isUnsubscribed()){
                                progressBar.setVisibility(View.VISIBLE);

                                // After onCompleted the subscriber is unsubscribed, so a further
                                // pull shows no bar that nothing would hide.
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }

                        }
                    });

                }
            }
        );



    /**
     * Builds a centred, long-duration toast from toast_layout with a black background, showing msg
     * in its text view.
     */
    private void showNoInternetToast(String msg){

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout =  inflater.inflate(R.layout.toast_layout,null);

        layout.setBackgroundResource(android.R.color.black);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    // member fields

    private DisplayMetrics displayMetrics;

    // search view
    private TextView searchText;


    /**
     * Set in onCreateOptionsMenu and null until the menu has been created.
     */
    private MenuItem useMenuItem;

}
