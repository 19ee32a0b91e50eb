/*
 * Robolectric tests for the Giphy picker and its player activity, run against a stub server. A
 * class-level setup starts the server before any test and copies its client properties into JVM
 * system properties. The await helper polls a condition while draining the main looper, so results
 * posted by background work get delivered. The first test covers the trending list, a search and
 * the intent sent to the player. The second pre-fills the Giphy cache folder, makes the player's
 * "use" action fail and then succeed, and passes the result back to the picker.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.giphy.models.GiphyData;
import com.cyrotro.picplaypost.ui.adapters.GiphyAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GiphyPickerTest {

    /**
     * Runs once per class, so every activity built by the tests is created after the stub's
     * properties are set.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        for (Map.Entry<String, String> e : StubServer.clientProperties(StubServer.start(0)).entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    /**
     * Makes up to 500 rounds of a 20 ms sleep followed by a looper drain, about ten seconds in
     * all. The final assertion turns a timeout into a test failure instead of a silent pass.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Returns null until the activity has set an adapter on its grid, which is why the first waits
     * check for null before counting.
     */
    private static GiphyAdapter adapter(GiphyActivity activity) {
        return (GiphyAdapter) activity.gridView.getAdapter();
    }

    /** Job 1: trending on open, keyword search, and a cell's button opens the player with its extras. */
    @Test
    public void showsTrendingSearchesAndOpensThePlayer() throws Exception {
        final GiphyActivity activity = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        // The test expects exactly five trending items from the stub before any search is made.
        await(() -> adapter(activity) != null && adapter(activity).getCount() == 5);

        // Passing true submits the query, which starts the keyword search instead of only filling
        // the box.
        activity.searchView.setQuery("cat", true);
        // The search replaces the trending items, so the count drops from five to the stub's two
        // results for "cat".
        await(() -> adapter(activity).getCount() == 2);
        GiphyData first = adapter(activity).getItem(0);
        assertEquals("catdance", first.id);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // A null convertView makes the adapter inflate a fresh row bound to item 0, so no layout
        // pass is needed to reach it.
        View row = adapter(activity).getView(0, null, activity.gridView);
        // The control group must become visible after the row click before its detail button can
        // be clicked.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.idGiphyControlGroup).getVisibility());
        row.findViewById(R.id.idGiphyDetial).performClick();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GiphyPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(first.getOriginalUrl().get(), started.getStringExtra("ORIGINALURL"));
        assertEquals(first.getVideoUrl().get(), started.getStringExtra("VIDURL"));
        assertEquals(first.source, started.getStringExtra("SOURCE"));
        assertEquals(200, started.getIntExtra("WIDTH", 0));
        assertEquals(200, started.getIntExtra("HEIGHT", 0));
        assertEquals(first.images.original.size, started.getIntExtra("SIZE", 0));
        // The media name is the item id "catdance" plus a ".gif" suffix.
        assertEquals("catdance.gif", started.getStringExtra("MEDIANAME"));
        // an item without images has no original URL
        assertFalse(new GiphyData().getOriginalUrl().isPresent());
    }

    /** Job 2: the player shows the GIF's facts; "use" saves it into the trimmed Giphy cache and returns its Uri, or stays on a failed save. */
    @Test
    public void useSavesTheGifAndThePickerPassesItBack() throws Exception {
        GiphyActivity picker = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        await(() -> adapter(picker) != null && adapter(picker).getCount() > 0);
        // The download button on a cell also starts the player for a result, and its intent is
        // reused below to build the player.
        adapter(picker).getView(0, null, picker.gridView).findViewById(R.id.idGiphyDownLoad).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivityForResult().intent;

        File dir = new File(android.os.Environment.getExternalStorageDirectory(),
                "Android/data/" + picker.getPackageName() + "/giphy");
        dir.mkdirs();
        // Writes 51 one-byte files, old0 to old50, each one second newer than the last, so old0 is
        // the oldest. After the save, only old0 is expected to be gone.
        for (int i = 0; i <= 50; i++) {
            File old = new File(dir, "old" + i + ".gif");
            Files.write(old.toPath(), new byte[]{1});
            old.setLastModified(1000000L + i * 1000L);
        }

        final GiphyPlayerActivity player = Robolectric.buildActivity(GiphyPlayerActivity.class, intent).setup().get();
        String info = player.textView.getText().toString();
        assertTrue(info, info.contains("SOURCE:" + intent.getStringExtra("SOURCE")));
        assertTrue(info, info.contains("DIMENSION: 200x200"));

        // A folder where the GIF goes: the save fails and "use" is offered again.
        File blocker = new File(dir, intent.getStringExtra("MEDIANAME"));
        // A directory at the target path makes the GIF write fail.
        blocker.mkdir();
        shadowOf(player).clickMenuItem(R.id.idSingleItem);
        // Waits until the menu item is enabled again or the activity finishes. Finishing here
        // would mean the failed save was reported as a success.
        await(() -> player.singleItemMenu.isEnabled() || player.isFinishing());
        assertFalse(player.isFinishing());
        // Removing the blocker lets the second "use" succeed.
        blocker.delete();

        shadowOf(player).clickMenuItem(R.id.idSingleItem);
        await(() -> player.isFinishing());
        ShadowActivity shadow = shadowOf(player);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File saved = new File(shadow.getResultIntent().getData().getPath());
        assertEquals(new File(dir, intent.getStringExtra("MEDIANAME")), saved);
        // The first three bytes of a GIF file are the ASCII text "GIF", so this checks that real
        // GIF data was saved.
        assertEquals("GIF", new String(Files.readAllBytes(saved.toPath()), 0, 3, "US-ASCII"));
        assertFalse(new File(dir, "old0.gif").exists());
        assertTrue(new File(dir, "old1.gif").exists());

        // Hands the player's result back to the picker, which should finish with the same file
        // Uri.
        shadowOf(picker).receiveResult(intent, Activity.RESULT_OK, shadow.getResultIntent());
        assertTrue(picker.isFinishing());
        assertEquals(saved.getPath(), shadowOf(picker).getResultIntent().getData().getPath());
    }
}
