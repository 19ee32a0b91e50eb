/*
 * Tests YouTube search and the path from search into the editor's trim screen. They reuse
 * GiphyPickerTest's stub server start and its await polling helper. Search results come from that
 * server, and a second search screen restores the last query. The full path builds the editor,
 * search, player and trim activities one by one and hands each result back with receiveResult.
 * Before the editor imports the saved video, Robolectric's media shadows are given a decoder,
 * metadata, a frame and a track to read.
 */
package com.cyrotro.picplaypost.ui;

import static com.cyrotro.picplaypost.ui.GiphyPickerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.listview.BouncyListView;
import com.cyrotro.picplaypost.utils.FrameUtils;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
        // Passing true submits the query, as pressing search would.
        activity.searchView.setQuery("home clips", true);
        // The results arrive off the main thread, so the test polls until the adapter exists.
        await(() -> activity.adapter != null);
        assertEquals(2, activity.adapter.getCount());
        // A null convertView makes the adapter build a new row.
        View row = activity.adapter.getView(0, null, activity.listView);
        assertEquals("Cat plays the piano", ((TextView) row.findViewById(R.id.idIYTTextView1)).getText().toString());
        assertEquals("Home Clips", ((TextView) row.findViewById(R.id.idIYTTextView2)).getText().toString());
        assertEquals(View.GONE, activity.searchingText.getVisibility());

        BouncyListView list = (BouncyListView) activity.listView;
        // Scrolling to minus the maximum overscroll distance is the pull-down that shows the
        // progress bar. One second of looper time hides it again.
        list.scrollTo(0, -list.getmMaxYOverscrollDistance());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // The list goes back to 0 and is pulled down again, but the bar must stay hidden: the
        // pull-down mark appears once.
        list.scrollTo(0, 0);
        list.scrollTo(0, -list.getmMaxYOverscrollDistance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // A new search screen with no query typed loads the same two results and shows the last
        // query as its hint.
        final YoutubeSearchActivity again = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        await(() -> again.adapter != null);
        assertEquals(2, again.adapter.getCount());
        assertEquals("home clips", again.searchView.getQueryHint().toString());
    }

    @Test
    public void offlineShowsItsToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the screen see no connection when it is set up.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(YoutubeSearchActivity.class).setup();
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("No internet connection", text.getText().toString());
    }

    /**
     * Job 4: from the editor's YouTube item, the player shows the video's facts; "use" saves the
     * reported stream into the YouTube cache, search passes it on and the trim screen offers 30 s
     * but keeps the length chosen.
     */
    @Test
    public void usedVideoGoesFromTheEditorToTheThirtySecondTrim() throws Exception {
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        app.getFrameInstance().setSelectedIndex(0);
        // Slot 0 is selected first; the menu item then starts the search, and that intent is kept
        // for the later receiveResult.
        shadowOf(editor).clickMenuItem(R.id.action_add_youtube);
        Intent searchIntent = shadowOf(editor).getNextStartedActivity();

        final YoutubeSearchActivity search = Robolectric.buildActivity(YoutubeSearchActivity.class, searchIntent).setup().get();
        search.searchView.setQuery("dog", true);
        await(() -> search.adapter != null);
        // Clicking the first row starts the player with the video id in the "videoid" extra.
        search.adapter.getView(0, null, search.listView).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals("dogBeach004", intent.getStringExtra("videoid"));

        // On a device the options menu exists before the video info answers; here the answer waits for it.
        final YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).create().get();
        // The player is only created, then handed a menu by hand before waiting for the video
        // info.
        player.onCreateOptionsMenu(new RoboMenu(player));
        // The test waits for both the use item and the title, because the answer sets them when it
        // arrives.
        await(() -> player.useMenuItem.isVisible() && player.title.getText().length() > 0);
        assertEquals("Dog at the beach\n0", player.title.getText().toString());
        assertEquals("First time the dog sees the sea", player.description.getText().toString());

        // idSingleItem is the use item; choosing it saves the stream and finishes the player.
        shadowOf(player).clickMenuItem(R.id.idSingleItem);
        await(() -> player.isFinishing());
        ShadowActivity shadow = shadowOf(player);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getData().getPath());
        // The stream is saved as <videoid>.mp4 in a folder named youtubevideoinfo.
        assertEquals("youtubevideoinfo", saved.getParentFile().getName());
        assertEquals("dogBeach004.mp4", saved.getName());
        assertTrue(saved.length() > 0);

        // The player's result is delivered to search under the intent that started the player.
        // Search then finishes and passes on the same file URI.
        shadowOf(search).receiveResult(intent, Activity.RESULT_OK, shadow.getResultIntent());
        assertTrue(search.isFinishing());
        assertEquals(Uri.fromFile(saved), shadowOf(search).getResultIntent().getData());

        // The media facts must be registered before the editor receives the URI, because the
        // import reads them for that exact URI.
        fakeMediaStack(shadowOf(search).getResultIntent().getData());
        shadowOf(editor).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // peek leaves the intent queued, so the next line can still take it to build the trim
        // screen.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // The button with id btn_1_min shows the 30 s label.
        assertEquals(app.getString(R.string.button_30_secs),
                ((TextView) trim.findViewById(R.id.btn_1_min)).getText().toString());
        shadowOf(trim).clickMenuItem(R.id.action_use); // with the 15 s length it opens with
        // Using the clip keeps the 15 s length the screen opened with, so the trim ends at 15000
        // ms of the 45 s video.
        assertEquals(15000, app.getCurrentVideoInfo().getTrimEndMs());
    }

    /** What the import reads of the video on Robolectric's media stack: an H.264 decoder, metadata and a track. */
    private static void fakeMediaStack(Uri video) {
        // Registers an AVC decoder for 320x240 with the flexible YUV 4:2:0 colour format and no
        // profile levels.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // The shadows key their data by this source, built from the same URI string the editor
        // received.
        DataSource source = DataSource.toDataSource(video.toString());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // 45000 ms is 45 s, longer than both the 15 s and 30 s lengths.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000");
        // A single 32x24 frame at time 0.
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // One AVC track whose sample data is 100 zero bytes.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[100]);
    }
}
