/*
 * Carries one url string mapped by Gson's @Expose, read through an Optional getter and set through
 * a plain setter.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class High {

    @Expose
    private String url;

    /**
     * @return The url
     */
    public Optional<String> getUrl() {
        // A null url, including after setUrl(null), yields Optional.absent().
        return fromNullable(url);
    }

    /**
     * @param url The url
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
