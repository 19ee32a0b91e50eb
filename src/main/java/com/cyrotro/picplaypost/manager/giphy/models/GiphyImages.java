/*
 * Groups the renditions of one GIF as GiphyMedia entries. Gson fills each field from the
 * snake_case key of the same name, so fixed_height_downsampled goes into fixedHeightDownsampled,
 * and it leaves a field null when the response omits that key. GiphyData reads only original and
 * originalStill.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

public class GiphyImages {

    public GiphyMedia fixedHeight;
    public GiphyMedia fixedHeightStill;
    public GiphyMedia fixedHeightDownsampled;
    public GiphyMedia fixedWidth;
    public GiphyMedia fixedWidthStill;
    public GiphyMedia fixedWidthDownsampled;
    public GiphyMedia downsized;
    public GiphyMedia downsizedStill;
    public GiphyMedia original;
    public GiphyMedia originalStill;

    /**
     * Appends every rendition in declaration order, nulls included.
     */
    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyImages{");
        sb.append("fixedHeight=").append(fixedHeight);
        sb.append(", fixedHeightStill=").append(fixedHeightStill);
        sb.append(", fixedHeightDownsampled=").append(fixedHeightDownsampled);
        sb.append(", fixedWidth=").append(fixedWidth);
        sb.append(", fixedWidthStill=").append(fixedWidthStill);
        sb.append(", fixedWidthDownsampled=").append(fixedWidthDownsampled);
        sb.append(", downsized=").append(downsized);
        sb.append(", downsizedStill=").append(downsizedStill);
        sb.append(", original=").append(original);
        sb.append(", originalStill=").append(originalStill);
        sb.append('}');
        return sb.toString();
    }
}
