/*
 * Drives the frame editor under Robolectric and checks its results by reading pixels, preferences,
 * menu state and the analytics queue. Each test goes through open() to set the frame and
 * aspect-ratio index on the shared ApplicationState before the activity is built. It then acts
 * through views, menu items or the canvas fragment (select(), touch()) and inspects what the
 * editor drew or stored. shown() forces a draw and drains the main looper so the view's bitmap is
 * current. Persistence is checked by building fresh MediaCache, ApplicationCache or
 * FrameBackground objects from the same preferences.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.imagerender.ImageRendererTest;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManagerTest;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Native graphics mode makes Bitmap and Canvas produce real pixels for the getPixel checks. The
 * qualifiers fix a 480 by 800 dp screen, so the canvas size, and with it every probed pixel
 * position, stays the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class FrameEditActivityTest {

    /**
     * Pixel value expected inside a slot on the drawn canvas; it is compared exactly against
     * getPixel results.
     */
    private static final int SLOT = 0xFF808080;

    private ApplicationState app;

    @Before
    public void setUp() {
        // The test application is the app's own ApplicationState, so frame, ratio and cache
        // settings made on it are shared with the activity under test.
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        // Loads the media cache items from preferences before any test indexes into getItems().
        app.getMediaCache().loadFromPrefs(app);
        // A blue background lets the gap and border between slots be told apart from slot pixels
        // and from the white outside a non-square frame.
        FrameBackground.getInstance(app).setColor(app, Color.BLUE);
    }

    /**
     * Both indices must be set before buildActivity, because setup() runs the whole
     * create-to-visible lifecycle at once; ratio is an index into FrameUtils' ratio list, not a
     * ratio value.
     */
    private ActivityController<FrameEditActivity> open(int frame, int ratio, Intent intent) {
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, ratio));
        app.setCurrentFrameIndex(frame);
        return Robolectric.buildActivity(FrameEditActivity.class, intent).setup();
    }

    /**
     * The canvas, drawn as the screen shows it.
     */
    private static FrameEditView shown(FrameEditActivity activity) {
        FrameEditView view = ((FrameEditFragment) activity.getFragmentManager()
                .findFragmentById(R.id.frameEditContainer)).getFrameEditView();
        // Drawing into a throwaway canvas of the view's size runs the view's drawing. The tests
        // read getBitMap() afterwards, not this bitmap. The looper is then idled so that work
        // posted during the draw runs too.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void opensThePickedFrameWithOneSlotPerPlaceholderAndFollowsTheNextPick() {
        // frame 2 of the picker: two slots side by side, at 4:3
        ActivityController<FrameEditActivity> controller = open(1, 1, null);
        Bitmap shot = shown(controller.get()).getBitMap();
        int side = shot.getWidth();
        // The canvas is square even for a 4:3 frame; the frame sits inside it with white above and
        // below.
        assertEquals(side, shot.getHeight());
        // At mid height, a quarter and three quarters across fall in the left and right slots. The
        // middle column is the gap between them, which shows the blue background.
        assertEquals(SLOT, shot.getPixel(side / 4, side / 2));
        assertEquals(Color.BLUE, shot.getPixel(side / 2, side / 2));
        assertEquals(SLOT, shot.getPixel(side * 3 / 4, side / 2));
        assertEquals(Color.WHITE, shot.getPixel(side / 2, side / 16)); // above a 4:3 frame

        // the picker brings the editor back for frame 1 (one slot) at 1:1
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        // REORDER_TO_FRONT delivers the intent to the existing instance through newIntent, so the
        // editor has to rebuild its slots from the new frame and ratio without being recreated.
        controller.newIntent(new Intent().setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        shot = shown(controller.get()).getBitMap();
        side = shot.getWidth();
        // At 1:1 the single slot fills the canvas, so the centre and a point a sixteenth from the
        // top are both slot. Two pixels from the top is still inside the blue border.
        assertEquals(SLOT, shot.getPixel(side / 2, side / 2));
        assertEquals(SLOT, shot.getPixel(side / 2, side / 16));
        assertEquals(Color.BLUE, shot.getPixel(side / 2, 2));
    }

    @Test
    public void stylePanelSetsThicknessCornersColourAndPattern() throws Exception {
        FrameEditActivity activity = open(1, 1, null).get();
        PPPFrameInstance frame = app.getFrameInstance();
        // One DPAD_RIGHT press moves a SeekBar by its key increment, which by default is a
        // twentieth of its range, so each slider steps exactly once.
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);

        // 5 % more of the 60 px the slider reaches: 30 -> 33
        ((SeekBar) activity.findViewById(R.id.skFrameThickness)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(33, frame.getThickness());
        // The first slot starts one border width in, so its left bound follows the new thickness
        // at once.
        assertEquals(33, frame.getPlaceholder(0).getBounds().left, 0);
        ((SeekBar) activity.findViewById(R.id.skCornerRadius)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(3, frame.getCorners());
        // Both values are in the frame's preferences while the editor is still open.
        assertEquals(33, app.getSharedPreferences(PPPFrameInstance.PREFS_NAME, 0).getInt(PPPFrameInstance.KEY_THICKNESS, 0));
        assertEquals(3, app.getSharedPreferences(PPPFrameInstance.PREFS_NAME, 0).getInt(PPPFrameInstance.KEY_CORNERS, 0));

        activity.findViewById(R.id.colorPicker).findViewById(4).performClick(); // black
        assertEquals(Color.BLACK, frame.getBackground().getColor());
        // Choosing a plain colour switches the background away from any pattern.
        assertFalse(frame.getBackground().isUsingPattern());

        activity.findViewById(R.id.btnPalleteColors).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.texturesPager);
        // There are nine pages of patterns. The pager keeps only the current page and its
        // neighbours as children, and not in page order.
        assertEquals(9, pager.getAdapter().getCount());
        // The pager jumps to page 2 without smooth scrolling; idling the looper lets it lay out
        // that page's grid before the loop searches it.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            // The page is found by its first item id, 16. Its fourth cell is then pattern 16 + 3 =
            // 19, the index checked next.
            if (page.getAdapter().getItemId(0) == 16) {
                page.getChildAt(3).performClick();
            }
        }
        assertEquals(19, app.getCurrentPatternIndex());
        assertTrue(frame.getBackground().isPatternReady());

        // the next start loads the pattern and keeps the colour chosen before it
        assertEquals(Color.BLACK, restartedBackground().getColor());
        assertEquals(Color.BLACK, app.getSharedPreferences(FrameBackground.PREFS_NAME, 0).getInt(FrameBackground.KEY_COLOR, 0));
        // a stored pattern that is no longer there: the colour is drawn
        app.getSharedPreferences(FrameBackground.PREFS_NAME, 0).edit().putInt(FrameBackground.KEY_IMAGE_ID, 999).commit();
        assertEquals(Color.BLACK, restartedBackground().getPaint().getColor());
    }

    /** The background as a new start of the app loads it from the preferences. */
    private FrameBackground restartedBackground() throws Exception {
        // Clearing the private static singleton by reflection makes the next getInstance build a
        // new FrameBackground from the stored preferences, as a fresh process would.
        Field instance = FrameBackground.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return FrameBackground.getInstance(app);
    }

    @Test
    @Config(qualifiers = "+ldpi")
    public void colourPickerAfterABlackFrameTakesTheTouchedHueAndShowsTheColour() {
        // Black is set before the editor opens, so the picker starts from a colour with no hue.
        FrameBackground.getInstance(app).setColor(app, Color.BLACK);
        FrameEditActivity activity = open(1, 1, null).get();
        ViewGroup picker = activity.findViewById(R.id.colorPicker);
        // The picker's parts are looked up by the ids 1, 2 and 3 of its child views.
        View wheel = picker.findViewById(1), slider = picker.findViewById(2), white = picker.findViewById(3);
        // touch() takes y before the x values: this taps the wheel at half its height, a tenth of
        // its width from the left.
        touch(activity, wheel, wheel.getHeight() / 2f, wheel.getWidth() / 10f); // left edge: red
        Bitmap shot = Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888);
        picker.draw(new Canvas(shot));

        // the slider's brightest row is red; the colour, still at the slider's brightness, shows below the buttons
        int bright = shot.getPixel(slider.getLeft() + slider.getWidth() / 2, slider.getBottom() - 2);
        assertTrue(Color.red(bright) > 200 && Color.green(bright) < 100);
        // The shown colour is read in the white button's column, four pixels above the wheel's
        // bottom, and must equal the frame's background colour exactly.
        assertEquals(app.getFrameInstance().getBackground().getColor(),
                shot.getPixel(white.getLeft() + white.getWidth() / 2, wheel.getBottom() - 4));
    }

    @Test
    public void styleChangesFinishedByTouchSendOneStyledFrameEventEach() throws Exception {
        // An emptied analytics queue file, so the counts below hold only this test's events.
        File events = MixPanelManagerTest.freshQueue(app);
        FrameEditActivity activity = open(1, 1, null).get();
        activity.findViewById(R.id.btnPalleteColors).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.texturesPager);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            // The first page is the one whose first item id is 0; its third cell is pattern 2.
            if (page.getAdapter().getItemId(0) == 0) {
                View pattern = page.getChildAt(2);
                touch(activity, pattern, pattern.getHeight() / 2f, pattern.getWidth() / 2f);
            }
        }
        assertEquals(2, app.getCurrentPatternIndex());
        // Exactly one Styled Frame event is queued for the pattern tap.
        assertEquals(1, MixPanelManagerTest.queued(events, "Styled Frame", 1));

        // a slider dragged over several steps, then let go
        SeekBar thickness = (SeekBar) activity.findViewById(R.id.skFrameThickness);
        int width = thickness.getWidth();
        // Down at a quarter of the width, moves to a third, a half and 0.8, then up at 0.8. That
        // is five touch events, yet the Styled Frame count grows by only one, to two.
        touch(activity, thickness, thickness.getHeight() / 2f, width / 4f, width / 3f, width / 2f, width * 0.8f);
        assertTrue(app.getFrameInstance().getThickness() > 40);
        assertEquals(2, MixPanelManagerTest.queued(events, "Styled Frame", 2));
    }

    @Test
    public void slotToolsTurnAndMirrorTheSelectedPhotoOnTheCanvasAndInTheJpeg() throws Exception {
        // Registers the media store fake under MediaStore's authority, so media-store calls made
        // by the code under test reach it.
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        // Slot 0 gets a two-colour image and slot 1 a plain red one; the two colours in slot 0
        // make turning and mirroring visible.
        app.getMediaCache().getItems().get(0).setImage(app, ImageRendererTest.image(app, "a.png", Color.GREEN, Color.YELLOW));
        app.getMediaCache().getItems().get(1).setImage(app, ImageRendererTest.image(app, "b.png", Color.RED, Color.RED));
        // Frame index 1 again, now at ratio index 0, so the canvas is square.
        FrameEditActivity activity = open(1, 0, null).get();
        PlaceholderMedia media = app.getFrameInstance().getPlaceholder(0).getMedia();
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right); // no slot selected: nothing turns
        assertEquals(0, media.getRotation(), 0);

        // Selecting slot 0 gives the menu tools a target.
        select(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right);
        shadowOf(activity).clickMenuItem(R.id.action_flip_horizontal);

        // the photo's left half (green), mirrored to the right, is turned to the bottom
        Bitmap shot = shown(activity).getBitMap();
        int side = shot.getWidth();
        // A quarter across is inside slot 0; after the turn, yellow is at the top and green at the
        // bottom.
        assertEquals(Color.YELLOW, shot.getPixel(side / 4, side / 4));
        assertEquals(Color.GREEN, shot.getPixel(side / 4, side * 3 / 4));
        // The same frame is rendered to a JPEG through RenderManager; toBlocking().single() waits
        // for the one path it emits.
        String path = new RenderManager().renderImage(app, new ImageRenderer(app, app.getFrameInstance(), false), false)
                .toBlocking().single();
        Bitmap jpeg = BitmapFactory.decodeFile(path);
        // The JPEG keeps the same layout: yellow above and green below in the first slot.
        ImageRendererTest.assertColor(Color.YELLOW, jpeg.getPixel(320, 320));
        ImageRendererTest.assertColor(Color.GREEN, jpeg.getPixel(320, 960));
    }

    @Test
    public void setupPlaysOneAfterAnotherAndMutesTheSelectedVideoAndTheSongAcrossRestarts() throws Exception {
        File events = MixPanelManagerTest.freshQueue(app);
        // The clip path gets a 4000 ms duration and a first frame in the fake retriever, so the
        // video set next has a length and a thumbnail to read.
        String clip = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        app.getMediaCache().getItems().get(1).setVideo(app, new ImportVideoInfo(), clip);
        SongInfo song = new SongInfo();
        song.setFilePath("/music/song.m4a");
        // An active song, so the music mute item has something to act on.
        app.getMediaCache().getAudioItem().setSong(app, song);
        app.getMediaCache().getAudioItem().setActive(true);
        FrameEditActivity activity = open(1, 1, null).get();
        // The live options menu; performIdentifierAction on it runs the activity's item handling.
        Menu menu = shadowOf(activity).getOptionsMenu();

        select(activity, 0); // an empty slot: no video to mute
        // Opening setup refreshes which items show, for the slot selected at that moment.
        menu.performIdentifierAction(R.id.action_setup, 0);
        assertFalse(menu.findItem(R.id.action_mute_video).isVisible());
        select(activity, 1);
        menu.performIdentifierAction(R.id.action_setup, 0);
        assertTrue(menu.findItem(R.id.action_mute_video).isVisible());
        assertTrue(menu.findItem(R.id.action_mute_music).isVisible());
        assertFalse(menu.findItem(R.id.action_play_sequentially).isChecked());
        assertFalse(menu.findItem(R.id.action_mute_video).isChecked());

        menu.performIdentifierAction(R.id.action_play_sequentially, 0);
        menu.performIdentifierAction(R.id.action_mute_video, 0);
        menu.performIdentifierAction(R.id.action_mute_music, 0);
        // Setup is opened again so the check marks show the toggled state.
        menu.performIdentifierAction(R.id.action_setup, 0);
        assertTrue(menu.findItem(R.id.action_play_sequentially).isChecked());
        assertTrue(menu.findItem(R.id.action_mute_video).isChecked());
        assertTrue(menu.findItem(R.id.action_mute_music).isChecked());
        // Three Tapped Setup events, one per opening of setup, and three Setup Video events, one
        // per toggle.
        assertEquals(3, MixPanelManagerTest.queued(events, "Tapped Setup", 3));
        assertEquals(3, MixPanelManagerTest.queued(events, "Setup Video", 3));

        // Fresh objects read from preferences stand for a restart: the sequence flag and both zero
        // volumes were stored.
        ApplicationCache settings = new ApplicationCache();
        settings.load(app);
        assertTrue(settings.isPlaySequentially());
        MediaCache restarted = new MediaCache();
        restarted.loadFromPrefs(app);
        assertEquals(0, restarted.getItems().get(1).getVolume());
        assertEquals(0, restarted.getAudioItem().getVolume());

        // The playback input built from the current frame carries the same flag and volumes.
        GLFrameInputInfo input = new GLVideoFactory(app, app.getFrameInstance(), true, false, false).createFrameInputInfo();
        assertTrue(input.getPlaySequentially());
        assertEquals(0, input.getPlaceholders().get(0).getVolume()); // the video, first
        assertEquals(0, input.getSong().getVolume());
    }

    /**
     * Selects a slot through the same fragment handler that a tap on the canvas reaches.
     */
    private static void select(FrameEditActivity activity, int slot) {
        ((FrameEditFragment) activity.getFragmentManager().findFragmentById(R.id.frameEditContainer)).onPlaceholderTap(slot);
    }

    /** A touch through the window: down on the view at the first x, a move to each other x, up at the last. */
    private static void touch(Activity activity, View view, float y, float... xs) {
        // dispatchTouchEvent on the activity takes window coordinates, so the view's offset in the
        // window is added to the view-local x and y.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // There are xs.length + 1 events. With four xs, i = 0 is down at xs[0], i = 1 to 3 move to
        // xs[1] to xs[3], and i = 4 is up at xs[3], reused through Math.min.
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float x = xs[Math.min(i, xs.length - 1)];
            // All events share one down time and are spaced 100 ms apart, so they form a single
            // gesture.
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, action, at[0] + x, at[1] + y, 0));
        }
        // Runs what the touches posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watermarkEditingGetsTheCanvasAsDrawn() {
        // The action extra edit_watermark is the case in which the test expects the editor to
        // publish its canvas as the static preview bitmap.
        FrameEditActivity activity = open(1, 1, new Intent().putExtra("action", "edit_watermark")).get();
        FrameEditView view = shown(activity);
        Bitmap preview = FrameEditActivity.getPreviewBitmap();
        // sameAs compares size, config and every pixel, so the preview has to match the canvas as
        // drawn, not an earlier state.
        assertTrue(preview.sameAs(view.getBitMap()));
        assertEquals(SLOT, preview.getPixel(preview.getWidth() / 4, preview.getHeight() / 2));
    }
}
