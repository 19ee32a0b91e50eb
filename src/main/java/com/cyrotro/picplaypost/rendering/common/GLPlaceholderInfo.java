package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.rendering.OutputSurface;

/**
 * Describes one placeholder slot for rendering. Which fields are filled depends on the constructor
 * used.
 */
public class GLPlaceholderInfo {

    private RectF bounds;
    private PointF center;
    private Bitmap sourceBitmap;
    private Bitmap bitmapImage;
    private String sourcePath;
    /**
     * Position in the ordered placeholder list given to the renderer, not the frame's own slot
     * index.
     */
    private int index;
    private int frameCount;
    private int order = 0;
    private OutputSurface outputSurface;
    private int originX;
    private int originY;
    private float scaleX;
    private float scaleY;
    private boolean clipped;
    private int angle;
    private boolean mirrored;
    private int layer;
    /**
     * Defaults to false; the factory only sets it for video slots, from the placeholder's
     * GIF flag.
     */
    private boolean enabled = false;
    private String caption;
    private long timeOffset;
    private String text;

    /**
     * Image form: only sourceBitmap is set, so isPathOnly stays false until sourceBitmap is null.
     */
    public GLPlaceholderInfo(int index, Bitmap bitmap) {
        sourceBitmap = bitmap;
        this.index = index;
    }

    /**
     * Media form: sourceBitmap stays null, so with a non-null path isPathOnly returns true. The
     * bitmap goes to bitmapImage instead.
     */
    public GLPlaceholderInfo(int index, String mediaPath, int frameCount, Bitmap bm) {
        this.sourcePath = mediaPath;
        this.index = index;
        this.frameCount = frameCount;
        setBitmapImage(bm);
    }

    public void setSourcePath(String mediaPath) {
        this.sourcePath = mediaPath;
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return this.order;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return this.angle;
    }

    public void setOutputSurface(OutputSurface out) {
        this.outputSurface = out;
    }

    public OutputSurface getOutputSurface() {
        return outputSurface;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True only when there is no source bitmap and a path is present.
     */
    public boolean isPathOnly() {
        return (sourceBitmap == null) && (sourcePath != null);
    }

    /**
     * The factory stores the media bitmap's pixel width here, not a coordinate.
     */
    public int getOriginX() {
        return originX;
    }

    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public boolean getMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean getClipped() {
        return clipped;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    private void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    /**
     * Returns 0 until an output surface is attached.
     */
    public int getSurfaceWidth() {
        return (outputSurface != null) ? outputSurface.width : 0;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Name of the decoder to use, if any. */
    public String getText() {
        return text;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
