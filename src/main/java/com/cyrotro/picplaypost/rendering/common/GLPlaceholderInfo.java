/*
 * Carries one frame slot's media and placement for the renderer. The media is either an in-memory
 * still image or a media path with a preview bitmap. Placement covers bounds and centre already
 * mapped into output pixels, plus scale, rotation, flips, volume, duration and decoder name.
 * GLVideoFactory creates one instance per ready slot and sets these fields. An OutputSurface can
 * be attached later, and getSurfaceWidth reports its width.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.rendering.OutputSurface;

public class GLPlaceholderInfo {

    /**
     * The factory sets this in output coordinates, after scaling and the square-padding offset,
     * not in the frame's source coordinates.
     */
    private RectF bounds;
    private PointF center;
    private Bitmap sourceBitmap;
    private Bitmap bitmapImage;
    private String sourcePath;
    /**
     * Position of the slot in the factory's sorted placeholder list, which matches its position in
     * the list held by GLFrameInputInfo.
     */
    private int index;
    private int frameCount;
    /**
     * Defaults to 0; the factory shown here never changes it.
     */
    private int order = 0;
    private OutputSurface outputSurface;
    private int mediaWidth;
    private int mediaHeight;
    /**
     * The factory stores the media scale multiplied by the output scale, e.g. media scale 1.5 at
     * output scale 0.5 gives 0.75.
     */
    private float scaleX;
    private float scaleY;
    private boolean flippedVertically;
    private int angle;
    private boolean mirrored;
    private int volume;
    /**
     * Defaults to false; the factory only sets it for video slots, from the placeholder's
     * GIF flag.
     */
    private boolean gif = false;
    private String caption;
    private long duration;
    private String codecName;

    /**
     * Still-image constructor: only sourceBitmap is set, so sourcePath stays null until
     * setSourcePath is called and frameCount stays 0.
     */
    public GLPlaceholderInfo(int index, Bitmap bitmap) {
        sourceBitmap = bitmap;
        this.index = index;
    }

    /**
     * Media-path constructor: the bitmap goes into bitmapImage, not sourceBitmap, so isPathOnly is
     * true whenever mediaPath is non-null.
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
     * True for slots built from a path with no source bitmap, which the factory does for video
     * slots. A still image that later gets a path through setSourcePath still returns false.
     */
    public boolean isPathOnly() {
        return (sourceBitmap == null) && (sourcePath != null);
    }

    /**
     * Pixel width of the media bitmap.
     */
    public int getMediaWidth() {
        return mediaWidth;
    }

    public void setMediaWidth(int mediaWidth) {
        this.mediaWidth = mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public void setMediaHeight(int mediaHeight) {
        this.mediaHeight = mediaHeight;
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

    public boolean getFlippedVertically() {
        return flippedVertically;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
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
     * Returns 0 until an OutputSurface has been attached.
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

    /** Length of the clip in ms. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    /** Name of the decoder to use, if any. */
    public String getCodecName() {
        return codecName;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

}
