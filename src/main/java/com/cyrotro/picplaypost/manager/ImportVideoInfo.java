/*
 * Holds the state of one video import: properties read from the source, the trim window and output
 * size chosen for it, and an optional preview bitmap. ImportManager.openVideo fills it, and
 * importAndTrimVideo hands it to the trimmer and takes end minus start of the trim window as the
 * denominator for its progress.
 */
package com.cyrotro.picplaypost.manager;

import android.graphics.Bitmap;
import android.net.Uri;

public class ImportVideoInfo {

    // Original video properties
    private int rotation;
    private int width;
    private int height;
    private int trimWidth;
    private int trimHeight;
    private long durationMs;
    private int bitrate;
    private String bestCodec;
    private String mimeType;
    /**
     * Has no getter or setter here; it is released only through clearPreview and printed by
     * toString.
     */
    private Bitmap previewFrame;

    // Trim properties
    private long trimStartMs;
    /**
     * Read together with trimStartMs: their difference is cast to int and serves as the progress
     * denominator, so the end should lie after the start for percentages to appear.
     */
    private long trimEndMs;

    // Video properties
    private Uri videoUri;

    private float mScale;

    private String testCodec;

    /**
     * Every field starts at its Java default, zero or null, until the setters fill it; an
     * untouched trim window gives a zero length.
     */
    public ImportVideoInfo() {
    }

    /**
     * Frees the bitmap's pixels at most once, since an already recycled bitmap is skipped. The
     * reference itself is kept, so toString still shows it and calling this again does nothing.
     */
    public void clearPreview() {
        if (previewFrame != null && !previewFrame.isRecycled()) {
            previewFrame.recycle();
        }
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotations) {
        this.rotation = rotations;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getBestCodec() {
        return bestCodec;
    }

    public void setBestCodec(String bestCodec) {
        this.bestCodec = bestCodec;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public void setTrimStartMs(long trimStartMs) {
        this.trimStartMs = trimStartMs;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    public void setTrimEndMs(long trimEndMs) {
        this.trimEndMs = trimEndMs;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getTrimWidth() {
        return trimWidth;
    }

    public void setTrimWidth(int trimWidth) {
        this.trimWidth = trimWidth;
    }

    public int getTrimHeight() {
        return trimHeight;
    }

    public void setTrimHeight(int trimHeight) {
        this.trimHeight = trimHeight;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    public String getTestCodec() {
        return testCodec;
    }

    public void setTestCodec(String testCodec) {
        this.testCodec = testCodec;
    }

    @Override
    public String toString() {
        // Lists all fifteen fields, including the preview bitmap reference, which is useful when
        // logging an import.
        return "ImportVideoInfo{" +
                "rotation=" + rotation +
                ", width=" + width +
                ", height=" + height +
                ", trimWidth=" + trimWidth +
                ", trimHeight=" + trimHeight +
                ", durationMs=" + durationMs +
                ", bitrate=" + bitrate +
                ", bestCodec='" + bestCodec + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", previewFrame=" + previewFrame +
                ", trimStartMs=" + trimStartMs +
                ", trimEndMs=" + trimEndMs +
                ", videoUri=" + videoUri +
                ", mScale=" + mScale +
                ", testCodec='" + testCodec + '\'' +
                '}';
    }
}
