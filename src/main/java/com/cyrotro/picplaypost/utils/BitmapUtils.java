package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Bitmap helpers for the media cache, the editor canvas and the renderers. Each transform returns a
 * new bitmap and leaves its source as it is.
 */
public class BitmapUtils {

    /**
     * Longest side of a working bitmap; the full-size media is read again from its file for export.
     */
    private static final int MAX_WORKING_SIZE = 1024;

    /**
     * Scales by the factor, then down so that the longer side fits MAX_WORKING_SIZE. Returns the
     * source itself when the size does not change.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float factor) {
        float scale = factor;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest * scale > MAX_WORKING_SIZE) {
            scale = MAX_WORKING_SIZE / (float) longest;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A square thumbnail of size x size pixels, cropped from the centre of the bitmap.
     */
    public static Bitmap createThumbnail(Bitmap bitmap, int size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        Bitmap thumbnail = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumbnail;
    }

    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.setScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static float getMin(ArrayList<Float> values) {
        float min = values.get(0);
        for (float value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    public static float getMax(ArrayList<Float> values) {
        float max = values.get(0);
        for (float value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * A copy of the bitmap clipped to a rounded rectangle of the given corner radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
