/*
 * Robolectric tests, with native graphics so pixels are really drawn, for exporting a still frame:
 * they load generated images into the media cache, choose a frame, run an ImageRenderer through
 * RenderManager.renderImage and check the result. The first test decodes the JPEG and probes the
 * border, both slots, a flip and the watermark, then checks progress, the media-store row, open
 * files and the premium case; the second blocks the export folder and expects no path. The image
 * and assertColor helpers are public for other tests.
 */
package com.cyrotro.picplaypost.imagerender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.ui.MediaStoreFake;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRendererTest {

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();

    /** A 200x400 image, left half one colour and right half another. */
    public static String image(Context context, String name, int left, int right) throws Exception {
        // Left half x 0 to 99 in one colour, right half x 100 to 199 in the other, so a flip shows
        // up as swapped colours.
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        canvas.drawRect(0, 0, 100, 400, paint);
        paint.setColor(right);
        canvas.drawRect(100, 0, 200, 400, paint);
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    public static void assertColor(int expected, int actual) {
        // Alpha is ignored and each channel may differ by up to 23, since JPEG compression shifts
        // colours; expected 0xFF0000 passes for 0xF01208 (differences 15, 18, 8).
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 24
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void photoExportDrawsTheFrameIntoTheJpegAndRegistersIt() throws Exception {
        MediaStoreFake rows = Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        FrameBackground.getInstance(app).setColor(app, Color.BLUE);
        app.getMediaCache().getItems().get(0).setImage(app, image(app, "a.png", Color.GREEN, Color.YELLOW));
        app.getMediaCache().getItems().get(1).setImage(app, image(app, "b.png", Color.RED, Color.RED));
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(1); // two slots side by side, the watermark in the right one
        PPPFrameInstance frame = app.getFrameInstance();
        frame.getPlaceholderList().get(0).getMedia().flipHorizontal();

        ImageRenderer renderer = new ImageRenderer(app, frame, false);
        final List<Integer> progress = new ArrayList<>();
        renderer.setListener(progress::add);
        // single() blocks until the render completes and fails unless exactly one path is emitted;
        // the listener collects each progress value in order.
        String path = new RenderManager().renderImage(app, renderer, false).toBlocking().single();
        assertEquals(0, openFiles(path));

        Bitmap jpeg = BitmapFactory.decodeFile(path);
        assertEquals(1280, jpeg.getWidth());
        assertEquals(1280, jpeg.getHeight());
        assertColor(Color.BLUE, jpeg.getPixel(3, 640));         // border: background colour
        // The flip moves the image's yellow right half to the left part of the slot and its green
        // half to the right.
        assertColor(Color.YELLOW, jpeg.getPixel(200, 640));     // left slot, flipped image
        assertColor(Color.GREEN, jpeg.getPixel(520, 640));
        assertColor(Color.RED, jpeg.getPixel(960, 400));        // right slot
        int[] watermark = watermarkPixel(jpeg);
        assertColor(0xFF424242, jpeg.getPixel(watermark[0], watermark[1]));
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The fake media store records each inserted row; the first must carry the exported file's
        // path in its DATA column.
        assertEquals(path, rows.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        // saved for sharing: written in the cache, copied out, and no file is left open
        new RenderManager().renderImage(app, new ImageRenderer(app, frame, false), true).toBlocking().single();
        // Prefix of the cache files written for sharing; a deleted one still held open counts too.
        assertEquals(0, openFiles(new File(app.getCacheDir(), "PicPlayPost_").getPath()));

        // A premium user with the default watermark text gets no watermark.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", true).commit();
        path = new RenderManager().renderImage(app, new ImageRenderer(app, frame, false), false)
                .toBlocking().single();
        // With no watermark drawn, the point found earlier shows the right slot's red.
        assertColor(Color.RED, BitmapFactory.decodeFile(path).getPixel(watermark[0], watermark[1]));
    }

    @Test
    public void photoSavedForSharingGivesNoPathWhenTheCopyFails() throws Exception {
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        app.getMediaCache().getItems().get(0).setImage(app, image(app, "a.png", Color.GREEN, Color.YELLOW));
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        // A file where the PicPlayPost folder belongs, so the copy has nowhere to go.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PicPlayPost").createNewFile());

        ImageRenderer renderer = new ImageRenderer(app, app.getFrameInstance(), false);
        // toList gathers every emitted path; an empty list means the render completed without a
        // path, since an error would make single() throw.
        assertEquals(0, new RenderManager().renderImage(app, renderer, true).toList().toBlocking().single().size());
    }

    /** How many files whose paths start so (deleted ones too) this process holds open. */
    private static int openFiles(String prefix) {
        int open = 0;
        // Each entry under /proc/self/fd is a symbolic link from one of this process's descriptors
        // to its file; one closed after listing throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(prefix)) open++;
            } catch (IOException closed) {
            }
        }
        return open;
    }

    /** A point just inside the top-left corner of the watermark's grey area. */
    private static int[] watermarkPixel(Bitmap jpeg) {
        // Width and height stand for "not found"; the assertion below fails if no grey pixel
        // lowered them.
        int left = jpeg.getWidth(), top = jpeg.getHeight();
        // Every second row and column is sampled, and a pixel counts as watermark grey when each
        // channel is within 15 of 0x42.
        for (int y = 0; y < jpeg.getHeight(); y += 2) {
            for (int x = 0; x < jpeg.getWidth(); x += 2) {
                int c = jpeg.getPixel(x, y);
                if (Math.abs(Color.red(c) - 0x42) < 16 && Math.abs(Color.green(c) - 0x42) < 16
                        && Math.abs(Color.blue(c) - 0x42) < 16) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                }
            }
        }
        assertTrue("no watermark", left < jpeg.getWidth());
        // The smallest x and y of the grey pixels give the area's top-left corner; moving 6 pixels
        // in stays off its softened edge.
        return new int[]{left + 6, top + 6};
    }
}
