/*
 * Drives FrameEditView with made-up touch events under Robolectric and checks the frame and media
 * state each gesture leaves behind. setUp writes a solid red and a solid green 100x100 PNG into
 * media slots 0 and 1, picks aspect ratio 1 and frame 1, starts FrameEditActivity, takes the view
 * from its FrameEditFragment and draws it once. The tests give points in frame units, and at turns
 * them into view pixels. Distances in view pixels are written as units times view.scale. touch and
 * twoFingers share downTime, so every gesture must begin with touch(ACTION_DOWN) before any
 * two-finger event. idle advances the main looper's clock so the view's timeouts fire without real
 * waiting.
 */
package com.cyrotro.picplaypost.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Editing on the canvas of the editor: frame 2 of the picker (two slots side by side) at 4:3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class FrameEditViewTest {

    private ApplicationState app;
    private FrameEditActivity activity;
    private FrameEditView view;
    private PPPFrameInstance frame;
    private long downTime;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.getMediaCache().loadFromPrefs(app);
        loadImage(0, Color.RED);
        loadImage(1, Color.GREEN);
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 1));
        app.setCurrentFrameIndex(1);
        activity = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        view = ((FrameEditFragment) activity.getFragmentManager().findFragmentById(R.id.frameEditContainer))
                .getFrameEditView();
        // Draws once onto a bitmap of the view's own size, so the tests start from a view that has
        // been drawn; createBitmap throws if layout left the view with zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Read after the activity is set up, so it is whatever frame instance the app holds once
        // the editor has started.
        frame = app.getFrameInstance();
    }

    private void loadImage(int slot, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), "slot" + slot + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // setImage must report success, so an image that fails to load stops the test in setUp.
        assertTrue(app.getMediaCache().getItems().get(slot).setImage(app, file.getPath()));
    }

    private PointF at(float frameX, float frameY) {
        return view.contentToView(frameX, frameY);
    }

    private PointF centre(int slot) {
        RectF bounds = frame.getPlaceholder(slot).getBounds();
        return at(bounds.centerX(), bounds.centerY());
    }

    /**
     * downTime is renewed only on ACTION_DOWN, so the MOVE and UP events after it, and any
     * twoFingers events, carry the gesture's start time; the event has one pointer and meta state
     * 0.
     */
    private void touch(int action, PointF p) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0));
    }

    /**
     * Builds one event with pointer ids 0 and 1, both fingers with pressure and size 1. The obtain
     * arguments after coords are meta state 0, button state 0, x and y precision 1, device 0, edge
     * flags 0, source 0 and flags 0.
     */
    private void twoFingers(int action, PointF p0, PointF p1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        PointF[] points = {p0, p1};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Runs every message posted to the main looper that falls due within ms of simulated time.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(PointF p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        // Waits past the double-tap timeout, so a detector that holds a tap back to rule out a
        // double tap has delivered it, and the next tap starts a new gesture.
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /**
     * Moves in equal slices: dx 100 with 4 steps sends MOVE at +25, +50, +75 and +100, then UP at
     * the end point.
     */
    private void drag(PointF from, float dx, float dy, int steps) {
        touch(MotionEvent.ACTION_DOWN, from);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, new PointF(from.x + dx * i / steps, from.y + dy * i / steps));
        }
        touch(MotionEvent.ACTION_UP, new PointF(from.x + dx, from.y + dy));
        idle(100);
    }

    @Test
    public void tapSelectsASlotAndTapOnTheBorderClearsIt() {
        View colorPicker = activity.findViewById(R.id.colorPicker);
        tap(centre(0));
        assertEquals(0, frame.getSelectedPlaceholder().getIndex());
        // the host heard onPlaceholderSelected
        assertEquals(View.INVISIBLE, colorPicker.getVisibility());

        // A point 10 units in from the frame's left edge, which the test name counts as border
        // rather than slot.
        tap(at(10, 384));
        assertNull(frame.getSelectedPlaceholder());
        assertEquals(View.VISIBLE, colorPicker.getVisibility());
    }

    @Test
    public void draggingTheAnchorMovesTheSharedEdgeUnlessASlotGetsTooSmall() {
        PPPPlaceholderInstance left = frame.getPlaceholder(0);
        PPPPlaceholderInstance right = frame.getPlaceholder(1);
        tap(centre(0));
        PointF anchor = left.getAnchors().get(0).getPosition();
        // Four moves of 25 units each carry the anchor 100 units right, so both slots' shared edge
        // ends at 612.
        drag(at(anchor.x, anchor.y), 100 * view.scale, 0, 4);
        assertEquals(612, left.getInitialBounds().right, 1);
        assertEquals(612, right.getInitialBounds().left, 1);
        // The right slot's drawn bounds begin 15 units inside its initial bounds.
        assertEquals(612 + 15, right.getBounds().left, 1);

        // the right slot would keep 112 of the 102.4 + 2 * 30 it needs at least
        anchor = left.getAnchors().get(0).getPosition();
        // A single 300-unit move would put the edge at 912, where the right slot keeps only the
        // 112 noted above, so the edge stays at 612.
        drag(at(anchor.x, anchor.y), 300 * view.scale, 0, 1);
        assertEquals(612, left.getInitialBounds().right, 1);
        assertEquals(612, right.getInitialBounds().left, 1);

        // with the selection cleared, a tap selects again
        ((FrameEditFragment) activity.getFragmentManager().findFragmentById(R.id.frameEditContainer)).clearSelection();
        tap(centre(1));
        assertEquals(1, frame.getSelectedPlaceholder().getIndex());
    }

    @Test
    public void longPressAndDragSwapsTheMediaOfTwoSlots() {
        CacheItem red = frame.getPlaceholder(0).getMedia().getCacheItem();
        CacheItem green = frame.getPlaceholder(1).getMedia().getCacheItem();
        // Holding the touch past the long-press timeout starts the drag; the MOVE and UP over slot
        // 1 then drop it there.
        touch(MotionEvent.ACTION_DOWN, centre(0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        touch(MotionEvent.ACTION_MOVE, centre(1));
        touch(MotionEvent.ACTION_UP, centre(1));

        assertSame(green, frame.getPlaceholder(0).getMedia().getCacheItem());
        assertSame(red, frame.getPlaceholder(1).getMedia().getCacheItem());
        // The swap reaches the cache item itself, the order of the cache's item list and the
        // shared preferences, where the key ending in 0 now holds 1.
        assertEquals(1, red.getPlaceholderIndex());
        assertSame(green, app.getMediaCache().getItems().get(0));
        assertEquals(1, app.getSharedPreferences(CacheItem.prefsName, 0).getInt("MEDIA_PLACEHOLDER_INDEX0", -1));
        // No slot is left focused once the drop ends.
        assertNull(frame.getFocusedPlaceholder());
    }

    @Test
    public void panAndRotateMoveTheSelectedMediaAndPinchZoomsTheFrame() {
        PPPPlaceholderInstance slot = frame.getPlaceholder(0);
        tap(centre(0));
        float x = slot.getMedia().getCenter().x;
        drag(centre(0), 50 * view.scale, 0, 4);
        // A 50-unit drag shifts the media centre by 50 in frame units.
        assertEquals(x + 50, slot.getMedia().getCenter().x, 1);

        // the fingers turn a quarter counter-clockwise, and the media with them
        PointF c = centre(0);
        touch(MotionEvent.ACTION_DOWN, new PointF(c.x - 50, c.y));
        // ACTION_POINTER_DOWN with index 1 shifted into the action's pointer-index bits announces
        // the second finger.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new PointF(c.x - 50, c.y), new PointF(c.x + 50, c.y));
        // A halfway step at 45 degrees; each finger stays about 49.5 px from c (35 times the
        // square root of 2), close to the 50 px it started at.
        twoFingers(MotionEvent.ACTION_MOVE, new PointF(c.x - 35, c.y + 35), new PointF(c.x + 35, c.y - 35));
        twoFingers(MotionEvent.ACTION_MOVE, new PointF(c.x, c.y + 50), new PointF(c.x, c.y - 50));
        twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new PointF(c.x, c.y + 50), new PointF(c.x, c.y - 50));
        // The last finger lifts where pointer 0 ended.
        touch(MotionEvent.ACTION_UP, new PointF(c.x, c.y + 50));
        assertEquals(-90, slot.getMedia().getRotation(), 1);

        // Clears the selection first, so the pinch acts on the frame rather than on the media.
        tap(at(10, 384));
        float fit = view.scale;
        c = at(512, 384);
        touch(MotionEvent.ACTION_DOWN, new PointF(c.x - 100, c.y));
        // The first event puts the second finger down 200 px from the first. Five moves follow, at
        // spreads of 125 to 225, so the fingers end 450 px apart, 2.25 times the distance they
        // started at. No finger is lifted.
        for (int spread = 100; spread <= 225; spread += 25) {
            twoFingers(spread == 100 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE, new PointF(c.x - spread, c.y), new PointF(c.x + spread, c.y));
        }
        assertTrue(view.scale > fit + 0.5f);
    }
}
