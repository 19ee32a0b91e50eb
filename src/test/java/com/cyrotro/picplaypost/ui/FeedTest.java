/*
 * Robolectric tests of the explorer feed screen and its post player against a StubServer that
 * starts fresh for each test. setUp copies the server's client properties into system properties
 * and clears the Instagram preference file, so each test begins signed out. tapPost opens the feed
 * and returns the player intent that a tap produces, and play builds a FeedPlayerActivity from
 * that intent. waitUntil runs the main looper in 20 ms steps until the network answers have been
 * handled. The Instagram tests depend on that preference file: a token or refusal saved on one
 * visit decides what the next visit does.
 */
package com.cyrotro.picplaypost.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.instagramsdk.InstagramLoginActivity;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.explorer.model.Featureditem;
import com.cyrotro.picplaypost.ui.adapters.ExplorerFeedAdapter;
import com.google.gson.Gson;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The explorer feed and its player against the replacement server: browse, play, repost, Instagram
 * and starting a project from a post's frame. The server's feed: 0 = lena (Instagram, video,
 * frame 3), 1 = marco (Instagram, image, frame 7), 2 = picplaypost (image, frame 12).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private String base;
    /**
     * The application context; one test casts it to ApplicationState to read the chosen frame.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A new server for every test; base is used to build the URLs the assertions expect.
        base = StubServer.start(0);
        for (Map.Entry<String, String> property : StubServer.clientProperties(base).entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
        // Removes any token or refusal left by an earlier test.
        prefs().edit().clear().commit();
    }

    /** Lets ButterKnife's click debouncing take clicks again before the next test. */
    @After
    public void tearDown() {
        idle();
    }

    @Test
    public void feedShowsThePostsAndATapOpensThePlayer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed menu item starts FeedActivity; the test checks that intent and then builds the
        // activity from it.
        shadowOf(main).clickMenuItem(R.id.action_feed);
        Intent explore = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), explore.getComponent().getClassName());
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, explore).setup().get();
        // The server's feed holds three posts, so three rows mean the load has been bound.
        waitUntil(() -> feed.gridView.getChildCount() == 3);
        // Each row keeps its holder as its view tag.
        ExplorerFeedAdapter.Holder video = (ExplorerFeedAdapter.Holder) feed.gridView.getChildAt(0).getTag();
        ExplorerFeedAdapter.Holder image = (ExplorerFeedAdapter.Holder) feed.gridView.getChildAt(1).getTag();
        // Images load asynchronously, so the test waits for both drawables before reading the
        // rows.
        waitUntil(() -> video.feedImage.getDrawable() != null && video.profileIcon.getDrawable() != null);
        assertEquals(View.GONE, feed.progressBar.getVisibility());
        assertEquals("lena", video.profileName.getText().toString());
        // Only the video post shows a play control.
        assertEquals(View.VISIBLE, video.playControl.getVisibility());
        assertEquals(View.GONE, image.playControl.getVisibility());

        feed.gridView.getChildAt(0).performClick();
        Intent player = shadowOf(feed).getNextStartedActivity();
        assertEquals(FeedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("VIDEO", player.getStringExtra("MEDIA_TYPE"));
        assertEquals(base + "/media/post-101.mp4", player.getStringExtra("URL_MEDIA"));
        assertEquals(base + "/instagram/p/101/", player.getStringExtra("URL_ORIGINAL"));
        assertEquals(1, player.getIntExtra("SOCIAL_TYPE_GROUP", 0));
        // The extras carry the post's frame number, 3 for lena's post.
        assertEquals(3, player.getIntExtra("FRAME_IDX", 0));

        // a post without a video URL, bound to the video post's row
        ExplorerFeedAdapter adapter = (ExplorerFeedAdapter) feed.gridView.getAdapter();
        // A post with only a username and no video URL.
        adapter.add(new Gson().fromJson("{\"username\":\"ann\"}", Featureditem.class));
        // Binding position 3 into row 0's view reuses that row's holder, which checks that a
        // rebind clears the video state left by the earlier post.
        adapter.getView(3, feed.gridView.getChildAt(0), feed.gridView);
        assertEquals("ann", video.profileName.getText().toString());
        assertEquals("IMAGE", video.mediaType);
        assertNull(video.videoUrl);
        assertEquals(View.GONE, video.playControl.getVisibility());
    }

    @Test
    public void feedWarnsWhenOfflineAndWhenTheLoadFails() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, which the screen reports on start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(FeedActivity.class).setup();
        assertEquals(app.getString(R.string.no_internet_connection), lastToast());

        // The feed URL now points to a path with no feed, so the load finds no results.
        System.setProperty("picplaypost.explorer.url", base + "/nofeed");
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        // The spinner is hidden once the failed load has been handled.
        waitUntil(() -> feed.progressBar.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.no_result_found), lastToast());
        assertEquals(View.GONE, feed.gridView.getVisibility());
    }

    @Test
    public void aVideoPostPlaysAndATapPausesAndResumes() throws Exception {
        Intent post = tapPost(0);
        // Gives the media player shadow a 3000 ms clip at the post's URL with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(post.getStringExtra("URL_MEDIA"))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        final FeedPlayerActivity player = play(post);
        assertEquals("lena", player.profileNameText.getText().toString());
        assertEquals("Sunset over the bay", player.descriptionText.getText().toString());
        assertEquals(View.VISIBLE, player.sharedVideoView.getVisibility());

        // No real surface exists, so the test reports one as available at 240x240, which starts
        // playback.
        player.sharedVideoView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 240, 240);
        waitUntil(() -> player.mediaPlayer != null && player.mediaPlayer.isPlaying());
        // The first tap pauses playback and shows the controller icon.
        player.mediaControllerGroup.performClick();
        assertTrue(!player.mediaPlayer.isPlaying() && player.videoControllerIcon.getVisibility() == View.VISIBLE);
        // Runs pending main-looper work between taps so that the second click is accepted, as
        // tearDown does between tests.
        idle();
        player.mediaControllerGroup.performClick();
        assertTrue(player.mediaPlayer.isPlaying() && player.videoControllerIcon.getVisibility() == View.GONE);
    }

    @Test
    public void theShareButtonRepostsTheMediaLinkByEmail() throws Exception {
        Intent post = tapPost(1);
        final FeedPlayerActivity player = play(post);
        // The image post is shown once its bitmap has loaded.
        waitUntil(() -> player.sharedImageView.getDrawable() instanceof BitmapDrawable);
        ViewGroup content = player.findViewById(android.R.id.content);
        // Opening the floating menu adds its sub-buttons under the content view, where find
        // collects them.
        find(content, FloatingActionButton.class).get(0).performClick();
        List<SubActionButton> buttons = find(content, SubActionButton.class);
        assertEquals(4, buttons.size());

        // The fourth button shares by email through a chooser.
        buttons.get(3).performClick();
        idle();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The shared text is the post's media URL.
        assertEquals(post.getStringExtra("URL_MEDIA"), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramSignInLikeFollowAndProfile() throws Exception {
        Intent post = tapPost(0);
        final FeedPlayerActivity player = play(post);
        // No token is stored, so the player asks for sign-in on its first visit.
        ShadowActivity.IntentForResult login = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(101, login.requestCode);
        final InstagramLoginActivity page = Robolectric.buildActivity(InstagramLoginActivity.class, login.intent).setup().get();
        ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        waitUntil(page::isFinishing);
        // Hands the page's result back to the player, as the system would on return.
        shadowOf(player).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The token the server issues begins with "1000.".
        assertTrue(prefs().getString("INSTAGRAM_TOKEN", "").startsWith("1000."));

        waitUntil(() -> player.followText.getVisibility() == View.VISIBLE);
        // The signed-in profile is stored as the username followed by the id.
        assertEquals("you 1000", prefs().getString("INSTAGRAM_SELF_PROFILE", ""));
        assertEquals(app.getString(R.string.label_follow), player.followText.getText().toString());
        // The like count stays hidden until the post is liked.
        assertEquals(View.GONE, player.likeCountText.getVisibility());
        player.likeFeedGroup.performClick();
        waitUntil(() -> player.heartIcon.isSelected());
        assertEquals(View.VISIBLE, player.likeCountText.getVisibility());
        // The count rises to 1 after this user's like.
        assertEquals("1", player.likeCountText.getText().toString());
        player.followingGroup.performClick();
        waitUntil(() -> player.followText.isSelected());

        // A second visit signs in with the kept token and reads the like and the follow back.
        final FeedPlayerActivity again = play(post);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        waitUntil(() -> again.followText.getVisibility() == View.VISIBLE && again.heartIcon.isSelected());
        assertEquals("1", again.likeCountText.getText().toString());
        assertEquals(app.getString(R.string.label_following), again.followText.getText().toString());
        // Tapping again undoes the like, and the count returns to 0.
        again.likeFeedGroup.performClick();
        waitUntil(() -> !again.heartIcon.isSelected());
        assertEquals("0", again.likeCountText.getText().toString());
        // Tapping again undoes the follow, and the label returns to follow.
        again.followingGroup.performClick();
        waitUntil(() -> !again.followText.isSelected());
        assertEquals(app.getString(R.string.label_follow), again.followText.getText().toString());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Installing a package with the Instagram package name changes where a tap on the profile
        // name goes.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        again.profileNameText.performClick();
        idle();
        // The started activity's data is the post's profile URL.
        assertEquals(post.getStringExtra("URL_OF_INSTAGRAM_USER"), shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRefusedSignInIsKeptAndNotAskedAgain() throws Exception {
        Intent post = tapPost(1);
        FeedPlayerActivity player = play(post);
        ShadowActivity.IntentForResult login = shadowOf(player).getNextStartedActivityForResult();
        InstagramLoginActivity page = Robolectric.buildActivity(InstagramLoginActivity.class, login.intent).setup().get();
        // Leaving the page with back ends sign-in without a token.
        page.onBackPressed();
        shadowOf(player).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The refusal is stored as the token value, which stops the next visit from asking.
        assertEquals("DIDNOTLOGIN", prefs().getString("INSTAGRAM_TOKEN", ""));

        // A new visit makes no sign-in request.
        assertNull(shadowOf(play(post)).getNextStartedActivityForResult());
    }

    @Test
    public void theFramePreviewStartsAProjectWithThePostsFrame() throws Exception {
        // Opens the player for post 1, whose frame number is 7.
        FeedPlayerActivity player = play(tapPost(1));
        player.frameLayoutGroup.performClick();
        // Frame type 7 stands for the sixth frame of the list.
        assertEquals(5, ((ApplicationState) app).getCurrentFrameIndex());
        Intent editor = shadowOf(player).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), editor.getComponent().getClassName());
    }

    /**
     * Builds a new feed screen on each call, which loads its posts from the server.
     */
    private Intent tapPost(int position) throws Exception {
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        // Waits until the row at this position exists, so a position beyond the feed times out.
        waitUntil(() -> feed.gridView.getChildCount() > position);
        feed.gridView.getChildAt(position).performClick();
        // The host logs each start twice, as started and as started for a result: take both.
        shadowOf(feed).getNextStartedActivityForResult();
        return shadowOf(feed).getNextStartedActivity();
    }

    private FeedPlayerActivity play(Intent post) {
        // setup() and then an idle, so work posted during creation has run before the caller
        // checks anything.
        FeedPlayerActivity player = Robolectric.buildActivity(FeedPlayerActivity.class, post).setup().get();
        idle();
        return player;
    }

    private SharedPreferences prefs() {
        // The same preference file that setUp clears.
        return app.getSharedPreferences("PREFERENCE_INSTAGRAM", 0);
    }

    private static String lastToast() {
        // Reads the text view inside the toast's own layout; this throws if no toast has been
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * A depth-first search in child order; the children of a matching view are not searched.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the network answers have been handled. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline; past it, the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // idleFor also advances the looper clock by 20 ms, so delayed posts become due and
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
