/*
 * Tests the watermark screen as reached from the frame editor's "edit_watermark" action. The
 * editor must be drawn and its looper idled before the watermark screen's intent is checked. That
 * screen then shows the editor's preview bitmap. The purchase confirmation behaves differently
 * depending on the premium preference. A watermark saved to preferences must reach the secondary
 * watermark of the current frame's first placeholder.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.manager.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatermarkPersonalizeActivityTest {

    /**
     * The preference that marks a premium user; one test sets it to true, and another checks that
     * a purchase never writes it.
     */
    private static final String KEY_PREMIUM = "com.cyrotro.picplaypost.KEY_PREMIUM";

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void showsTheCanvasAndPurchaseKeepsTheWatermark() {
        WatermarkPersonalizeActivity screen = openFromTheEditor();
        assertNotNull(FrameEditActivity.getPreviewBitmap());
        ImageView preview = (ImageView) screen.findViewById(R.id.userImage);
        // assertSame requires the very bitmap instance the editor exposes, not an equal copy.
        assertSame(FrameEditActivity.getPreviewBitmap(), ((BitmapDrawable) preview.getDrawable()).getBitmap());

        purchase(screen);
        // Without premium, the confirmed purchase leaves purchaseListener equal to
        // watermarkListener and writes no premium flag.
        assertSame(screen.purchaseListener, screen.watermarkListener);
        assertFalse(screen.isPremium());
        assertFalse(prefs.contains(KEY_PREMIUM));
    }

    @Test
    public void premiumUserIsToldTheWatermarkIsGone() {
        // commit writes synchronously, so the flag is in place before the screen opens.
        prefs.edit().putBoolean(KEY_PREMIUM, true).commit();
        WatermarkPersonalizeActivity screen = openFromTheEditor();
        purchase(screen);
        assertEquals(app.getString(R.string.toast_watermark_purchased), ShadowToast.getTextOfLatestToast());
        // With premium, the purchase shows the purchased toast and clears watermarkListener.
        assertNull(screen.watermarkListener);
    }

    @Test
    public void savedWatermarkGoesIntoTheFrame() {
        PPPWatermark mine = new PPPWatermark(app, 0, 0);
        mine.setText("Mine");
        mine.setFont(3);
        mine.setColor(Color.RED);
        // The watermark is saved before the frame index is set, so loading frame 0 can pick it up.
        mine.saveToPreferences(app);

        app.setCurrentFrameIndex(0); // its slot carries a watermark
        PPPWatermark framed = app.getFrameInstance().getPlaceholderList().get(0).getSecondaryWatermark();
        assertEquals("Mine", framed.getText());
        assertEquals(3, framed.getFont());
        assertEquals(Color.RED, framed.getColor());
    }

    private WatermarkPersonalizeActivity openFromTheEditor() {
        // The frame index is set before the editor is built, so the editor opens on frame 0.
        app.setCurrentFrameIndex(0);
        FrameEditActivity editor = Robolectric.buildActivity(FrameEditActivity.class,
                new Intent(app, FrameEditActivity.class).putExtra("action", "edit_watermark")).setup().get();
        View window = editor.getWindow().getDecorView(); // Robolectric lays the window out but does not draw it
        // The window is drawn into an offscreen bitmap of the window's own size. The watermark
        // screen's intent is only checked after this draw and the idle that follows.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(WatermarkPersonalizeActivity.class.getName(), opened.getComponent().getClassName());
        WatermarkPersonalizeActivity screen = Robolectric.buildActivity(WatermarkPersonalizeActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Clicks purchase, confirms the dialog with its positive button, then idles so the result is
     * handled before the caller asserts.
     */
    private static void purchase(WatermarkPersonalizeActivity screen) {
        screen.findViewById(R.id.btn_purchase).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
