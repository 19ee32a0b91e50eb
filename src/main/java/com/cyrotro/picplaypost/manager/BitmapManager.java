package com.cyrotro.picplaypost.manager;

import android.content.Context;

/**
 * Sizes the logo watermark for a frame: a fixed share of the frame's width that depends on its
 * aspect ratio, at most a tenth of its height, in the logo's own proportion.
 */
public class BitmapManager {

    /**
     * Returns {height, width} of the logo for a frame of the given ratio label and size.
     */
    public int[] getLogoHeightAndWidth(String ratioLabel, int frameHeight, int frameWidth,
                                       int logoWidthOverHeight, Context context) {
        int ratio = Math.max(1, logoWidthOverHeight);
        // Tall frames give the logo a larger share of their narrow width.
        float share = "3:4".equals(ratioLabel) || "2:3".equals(ratioLabel) ? 0.4f : 0.3f;
        int width = (int) (frameWidth * share);
        int height = width / ratio;
        if (height > frameHeight / 10) {
            height = frameHeight / 10;
            width = height * ratio;
        }
        return new int[]{Math.max(1, height), Math.max(1, width)};
    }
}
