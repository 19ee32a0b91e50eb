package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ui.GiphyPickerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.ui.controls.listview.BouncyListView;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class YouTubePickerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        GiphyPickerTest.startServer();
    }

    /** Job 3: search lists title and channel, pull-down shows the mark once, the last search comes back. */
    @Test
    public void searchesListsAndRestoresTheLastSearch() throws Exception {
        final YoutubeSearchActivity activity = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        activity.searchView.setQuery("home clips", true);
        await(() -> activity.adapter != null);
        assertEquals(2, activity.adapter.getCount());
        View row = activity.adapter.getView(0, null, activity.listView);
        assertEquals("Cat plays the piano", ((TextView) row.findViewById(R.id.idIYTTextView1)).getText().toString());
        assertEquals("Home Clips", ((TextView) row.findViewById(R.id.idIYTTextView2)).getText().toString());
        assertEquals(View.GONE, activity.searchingText.getVisibility());

        BouncyListView list = (BouncyListView) activity.listView;
        list.scrollTo(0, -list.getmMaxYOverscrollDistance());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        final YoutubeSearchActivity again = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        await(() -> again.adapter != null);
        assertEquals(2, again.adapter.getCount());
        assertEquals("home clips", again.searchView.getQueryHint().toString());
    }

    @Test
    public void offlineShowsItsToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(YoutubeSearchActivity.class).setup();
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("No internet connection", text.getText().toString());
    }

    /** Job 4: the player shows the video's facts; "use" saves the reported stream and search passes it on. */
    @Test
    public void useDownloadsTheStreamIntoTheYouTubeCache() throws Exception {
        final YoutubeSearchActivity search = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        search.searchView.setQuery("dog", true);
        await(() -> search.adapter != null);
        search.adapter.getView(0, null, search.listView).performClick();
        Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals("dogBeach004", intent.getStringExtra("videoid"));

        // On a device the options menu exists before the video info answers; here the answer waits for it.
        final YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).create().get();
        player.onCreateOptionsMenu(new RoboMenu(player));
        await(() -> player.useMenuItem.isVisible() && player.title.getText().length() > 0);
        assertEquals("Dog at the beach\n0", player.title.getText().toString());
        assertEquals("First time the dog sees the sea", player.description.getText().toString());

        shadowOf(player).clickMenuItem(R.id.idSingleItem);
        await(() -> player.isFinishing());
        ShadowActivity shadow = shadowOf(player);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("use", shadow.getResultIntent().getStringExtra("use"));
        File saved = new File(shadow.getResultIntent().getData().getPath());
        assertEquals("youtubevideoinfo", saved.getParentFile().getName());
        assertEquals("dogBeach004.mp4", saved.getName());
        assertTrue(saved.length() > 0);

        shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadow.getResultIntent());
        assertTrue(search.isFinishing());
        assertEquals(saved.getPath(), shadowOf(search).getResultIntent().getData().getPath());
    }
}
