/*
 * Wraps a single Gson-exposed url string; getUrl turns a null field into an absent Optional
 * instead of returning null.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class Medium {

    @Expose
    private String url;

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
        // Accepts null, which getUrl then reports as absent.
        this.url = url;
    }

}
