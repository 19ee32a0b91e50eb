package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.SeekBar;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class FrameEditActivityTest {

    private static final int SLOT = 0xFF808080;

    private ApplicationState app;

    @Before
    public void setUp() {
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.getMediaCache().loadFromPrefs(app);
        FrameBackground.getInstance(app).setColor(app, Color.BLUE);
    }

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
        assertEquals(side, shot.getHeight());
        assertEquals(SLOT, shot.getPixel(side / 4, side / 2));
        assertEquals(Color.BLUE, shot.getPixel(side / 2, side / 2));
        assertEquals(SLOT, shot.getPixel(side * 3 / 4, side / 2));
        assertEquals(Color.WHITE, shot.getPixel(side / 2, side / 16)); // above a 4:3 frame

        // the picker brings the editor back for frame 1 (one slot) at 1:1
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        controller.newIntent(new Intent().setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        shot = shown(controller.get()).getBitMap();
        side = shot.getWidth();
        assertEquals(SLOT, shot.getPixel(side / 2, side / 2));
        assertEquals(SLOT, shot.getPixel(side / 2, side / 16));
        assertEquals(Color.BLUE, shot.getPixel(side / 2, 2));
    }

    @Test
    public void stylePanelSetsThicknessCornersColourAndPattern() {
        FrameEditActivity activity = open(1, 1, null).get();
        PPPFrameInstance frame = app.getFrameInstance();
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);

        // 5 % more of the 60 px the slider reaches: 30 -> 33
        ((SeekBar) activity.findViewById(R.id.skFrameThickness)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(33, frame.getThickness());
        assertEquals(33, frame.getPlaceholder(0).getBounds().left, 0);
        ((SeekBar) activity.findViewById(R.id.skCornerRadius)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(3, frame.getCorners());
        assertEquals(33, app.getSharedPreferences(PPPFrameInstance.PREFS_NAME, 0).getInt(PPPFrameInstance.KEY_THICKNESS, 0));
        assertEquals(3, app.getSharedPreferences(PPPFrameInstance.PREFS_NAME, 0).getInt(PPPFrameInstance.KEY_CORNERS, 0));

        activity.findViewById(R.id.colorPicker).findViewById(4).performClick(); // black
        assertEquals(Color.BLACK, frame.getBackground().getColor());
        assertFalse(frame.getBackground().isUsingPattern());

        activity.findViewById(R.id.btnPalleteColors).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.texturesPager);
        assertEquals(9, pager.getAdapter().getCount());
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            if (page.getAdapter().getItemId(0) == 16) {
                page.getChildAt(3).performClick();
            }
        }
        assertEquals(19, app.getCurrentPatternIndex());
        assertTrue(frame.getBackground().isPatternReady());
    }

    @Test
    public void watermarkEditingGetsTheCanvasAsDrawn() {
        FrameEditActivity activity = open(1, 1, new Intent().putExtra("action", "edit_watermark")).get();
        FrameEditView view = shown(activity);
        Bitmap preview = FrameEditActivity.getPreviewBitmap();
        assertTrue(preview.sameAs(view.getBitMap()));
        assertEquals(SLOT, preview.getPixel(preview.getWidth() / 4, preview.getHeight() / 2));
    }
}
