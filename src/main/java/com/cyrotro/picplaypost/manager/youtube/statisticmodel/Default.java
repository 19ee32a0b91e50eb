package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * Thumbnail with url and optional size; boxed Integers keep a missing size null.
 */
public class Default {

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
        // Absent when the width is unsent; never defaulted to 0.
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
        // Absent when the height is unsent; never defaulted to 0.
        return fromNullable(height);
    }

    /**
     * @param height The height
     */
    public void setHeight(Integer height) {
        this.height = height;
    }

}
