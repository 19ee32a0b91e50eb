package com.cyrotro.picplaypost.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.imagerender.ImageRendererTest;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PPPPlaceholderInstanceTest {

    /**
     * Drags the anchor on the given side by a scroll distance (previous minus current position).
     */
    private static boolean drag(PPPPlaceholderInstance slot, int side, float dx, float dy) {
        for (int i = 0; i < slot.getAnchors().size(); i++) {
            if (slot.getAnchors().get(i).getSide() == side) {
                slot.setActiveAnchorIndex(i);
            }
        }
        return slot.dragTo(new PointF(dx, dy));
    }

    @Test
    public void anEdgeDragMovesEverySlotOnItsLineAndIsRefusedWhenASlotGetsTooSmall() {
        // frame 10 of the picker at 1:1 (960): the left half, and the right half split in two
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(9);
        PPPFrameInstance frame = app.getFrameInstance();
        PPPPlaceholderInstance left = frame.getPlaceholder(0);
        PPPPlaceholderInstance top = frame.getPlaceholder(1);
        PPPPlaceholderInstance bottom = frame.getPlaceholder(2);

        // the top right slot's left edge takes the bottom right slot's along, and the left slot's
        // right edge across it
        assertTrue(drag(top, 0, -60, 0));
        assertEquals(540, top.getInitialBounds().left, 0);
        assertEquals(540, bottom.getInitialBounds().left, 0);
        assertEquals(540, left.getInitialBounds().right, 0);
        assertEquals(540 + 15, bottom.getBounds().left, 0);

        assertTrue(drag(top, 3, 0, 40));
        assertEquals(440, top.getInitialBounds().bottom, 0);
        assertEquals(440, bottom.getInitialBounds().top, 0);
        assertEquals(960, left.getInitialBounds().bottom, 0);

        // 40 left of the 96 + 2 * 30 a slot needs at least: nothing moves
        assertFalse(drag(top, 3, 0, 400));
        assertEquals(440, top.getInitialBounds().bottom, 0);
        assertEquals(440, bottom.getInitialBounds().top, 0);
    }

    /** A 200x400 photo turned a quarter, held by nothing but the slot's media. */
    private static void setTurnedPhoto(ApplicationState app, PlaceholderMedia media) throws Exception {
        CacheItem item = new CacheItem(0);
        item.readPrefs(app.getSharedPreferences(CacheItem.prefsName, 0));
        item.setImage(app, ImageRendererTest.image(app, "turned.png", Color.RED, Color.RED));
        item.addRotation(90);
        media.setItem(item);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTurnedPhotoCoversItsSlotAndReadsAsNotLoadedOnceReleased() throws Exception {
        // frame 2 of the picker at 1:1: a tall slot on the left
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(1);
        PPPFrameInstance frame = app.getFrameInstance();
        PlaceholderMedia media = new PlaceholderMedia(frame.getPlaceholder(0));
        setTurnedPhoto(app, media);
        // turned, the photo is 400 wide and 200 high
        RectF slot = frame.getPlaceholder(0).getBounds();
        assertEquals(Math.max(slot.width() / 400, slot.height() / 200), media.getMinScale(), 1e-4);

        for (int i = 0; i < 20 && media.getCacheItem() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(media.getCacheItem());
        assertFalse(media.isMediaLoaded());
        assertFalse(media.hasImage());
    }

    @Test
    public void aFrameWithoutAWatermarkRendersNone() {
        ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
        assertNull(new PPPFrameInstance(FrameBackground.getInstance(app), new PPPFrame()).renderWatermark(app, 1f, true));
    }
}
