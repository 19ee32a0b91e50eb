package com.cyrotro.picplaypost.manager.giphy.models;

/**
 * One rendition of a GIF in the images object; ints default to zero when their keys are absent.
 */
public class GiphyMedia {
    public String url;
    public String mp4;
    public int width;
    public int height;
    public int size;
    public int frames;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyMedia{");
        sb.append("url='").append(url).append('\'');
        sb.append(", mp4='").append(mp4).append('\'');
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", size=").append(size);
        sb.append(", frames=").append(frames);
        sb.append('}');
        return sb.toString();
    }
}
