package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * Same shape as Default here: url plus optional width and height.
 */
public class High {

    @Expose
    private String url;
    @Expose
    private Integer width;
    @Expose
    private Integer height;

    /**
     * @return The url
     */
    public Optional<String> getUrl() {
        return fromNullable(url);
    }

    /**
     * @param url The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return The width
     */
    public Optional<Integer> getWidth() {
        // Absent when no width was sent.
        return fromNullable(width);
    }

    /**
     * @param width The width
     */
    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * @return The height
     */
    public Optional<Integer> getHeight() {
        // Absent when no height was sent.
        return fromNullable(height);
    }

    /**
     * @param height The height
     */
    public void setHeight(Integer height) {
        this.height = height;
    }

}
