/*
 * Describes the encoded output: the destination file path, the frame size, and the watermark
 * bitmap with its placement. Size, bitrate, frame rate and frame step start at fixed defaults, and
 * only width and height have setters, so the other three always keep their defaults.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class GLOutputInfo {

    private String filePath;
    /**
     * 1280x720 is only the default; the factory overwrites both with its computed output size.
     */
    private int width = 1280;
    private int height = 720;
    private int bitrate = 2000000;
    private int frameRate = 30;
    private Bitmap bitmap;
    private int frameStep = 1;
    /**
     * Stored apart from the bitmap itself; the factory copies them from the watermark bitmap's own
     * width and height.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private PointF position;


    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameStep() {
        return frameStep;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }
}
