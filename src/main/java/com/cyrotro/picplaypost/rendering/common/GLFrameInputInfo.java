/*
 * Holds everything one render needs: the per-slot placeholder list, output settings with the
 * watermark, the overlay mask bitmap, the clear colour, optional song settings and playback flags.
 * GLVideoFactory fills one instance on each call of createFrameInputInfo, and the renderer reads
 * it back through the getters. Width and height are public fields that are set directly, not
 * through accessors.
 */
package com.cyrotro.picplaypost.rendering.common;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

public class GLFrameInputInfo {

    /**
     * Starts empty, but setPlaceholders may replace it with any list, including null or a list
     * that holds null entries for slots whose media is not ready.
     */
    private ArrayList<GLPlaceholderInfo> placeholders = new ArrayList<GLPlaceholderInfo>();
    private GLOutputInfo output;
    private boolean playSequentially;
    private Bitmap overlayBitmap;
    public int width;
    public int height;
    private int clearColor;
    private GLSongInfo song;
    private boolean repeating;
    private int loopCount;
    private Uri mediaUri;
    private int durationLimit;
    private boolean looping;


    /**
     * Returns 0 when the list is null. Null entries inside the list are still counted, so the
     * result is the number of slots, not the number of filled slots.
     */
    public int getPlaceholderCount() {
        return placeholders == null ? 0 : placeholders.size();
    }

    public ArrayList<GLPlaceholderInfo> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(ArrayList<GLPlaceholderInfo> placeholders) {
        this.placeholders = placeholders;
    }

    public boolean getPlaySequentially() {
        return playSequentially;
    }

    public void setPlaySequentially(boolean set) {
        playSequentially = set;
    }

    public GLOutputInfo getOutput() {
        return output;
    }

    public void setOutput(GLOutputInfo output) {
        this.output = output;
    }

    public Bitmap getOverlayBitmap() {
        return overlayBitmap;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public int getClearColor() {
        return clearColor;
    }

    public void setClearColor(int clearColor) {
        this.clearColor = clearColor;
    }

    public GLSongInfo getSong() {
        return song;
    }

    public void setSong(GLSongInfo songInfo) {
        this.song = songInfo;
    }

    public boolean getRepeating() {
        return repeating;
    }

    public void setRepeating(boolean isRepeating) {
        this.repeating = isRepeating;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    public int getDurationLimit() {
        return durationLimit;
    }

    public void setDurationLimit(int durationLimit) {
        this.durationLimit = durationLimit;
    }

    public boolean getLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

}
