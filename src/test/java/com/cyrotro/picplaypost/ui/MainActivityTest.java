/*
 * Robolectric tests for the main screen: a splash delay before the frame pager appears, choosing
 * an aspect ratio, opening the editor from a frame, deleting all media after a confirm dialog, and
 * the settings menu. The application object is cast to ApplicationState and inspected directly.
 * The launch helper idles the main looper for 500 ms so the splash finishes before any assertion
 * runs. The static splash flag is reset before each test, so each test starts with the splash due.
 */
package com.cyrotro.picplaypost.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.utils.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private ApplicationState state;

    @Before
    public void setUp() {
        state = (ApplicationState) RuntimeEnvironment.getApplication();
        // showSplash is static and is changed by the activity, so without this reset the splash
        // test would depend on which test ran before it.
        UIUtils.showSplash = true;
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * Finds the button by its resource name; the tests use the numbers 1 to 6.
     */
    private Button ratioButton(MainActivity activity, int i) {
        return activity.findViewById(activity.getResources().getIdentifier("btnAspectRatio" + i, "id",
                activity.getPackageName()));
    }

    @Test
    public void splashShowsOnceThenPagesOfTwelveFrames() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // While the splash shows, the pager has not been added yet.
        assertNull(controller.get().findViewById(R.id.pager));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        ViewPager pager = controller.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(controller.get().findViewById(R.id.indicator));
        // Each page holds a grid of twelve frames.
        assertEquals(12, ((GridView) controller.get().findViewById(R.id.gridview)).getAdapter().getCount());

        // A second launch in the same test shows the pager at once, so the splash appears only
        // once while the flag stays changed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(again.findViewById(R.id.pager));
    }

    @Test
    public void aspectRatioButtonSelectsOneRatioKeptForTheNextStart() {
        MainActivity activity = launch();
        ratioButton(activity, 3).performClick();

        assertEquals("3:4", state.getCurrentAspectRatio().getLabel());
        for (int i = 1; i <= 6; i++) {
            // Exactly one button, the third, is selected.
            assertEquals(i == 3, ratioButton(activity, i).isSelected());
        }

        state.setCurrentAspectRatio(null);
        // Clearing the ratio and re-running the application's onCreate shows that "3:4" is
        // restored from storage, not from memory.
        state.onCreate();
        assertEquals("3:4", state.getCurrentAspectRatio().getLabel());
        assertTrue(ratioButton(launch(), 3).isSelected());
    }

    @Test
    public void tappingAFrameOpensTheEditorForIt() {
        MainActivity activity = launch();
        ratioButton(activity, 2).performClick();
        GridView grid = activity.findViewById(R.id.gridview);
        // Child 5 is the sixth frame cell of the first page; clicking it stores that index as both
        // the current frame and the selected model.
        grid.getChildAt(5).performClick();

        assertEquals(5, state.getCurrentFrameIndex());
        assertEquals(5, state.getSelectedModel());
        assertEquals(state.getFrames().get(5), state.getFrameInstance().getFrame());
        // With ratio button 2 chosen, the frame instance is expected to be 1024 wide.
        assertEquals(1024, state.getFrameInstance().getWidth());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FrameEditActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void deleteAllMediaAsksFirstAndClearsEverySlot() throws Exception {
        // Writes a real 40x30 JPEG so that setImage has an image to accept.
        File photo = new File(state.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MainActivity activity = launch();
        CacheItem item = state.getMediaCache().getItems().get(0);
        assertTrue(item.setImage(state, photo.getPath()));

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // The negative button cancels, so the item must keep its media.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(item.hasMedia());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(item.hasMedia());
        // Confirming clears the slot and also deletes the source file.
        assertFalse(photo.exists());
    }

    @Test
    public void settingsMenuOpensSettings() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings is started for a result with request code 100.
        assertEquals(100, started.requestCode);
    }
}
