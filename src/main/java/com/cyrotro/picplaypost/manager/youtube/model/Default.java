/*
 * Holds a single url string that Gson fills from JSON; the getter wraps it in a Guava Optional.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class Default {

    @Expose
    private String url;

    /**
     * @return The url
     */
    public Optional<String> getUrl() {
        // Returns absent while url is null, e.g. when the JSON lacked it.
        return fromNullable(url);
    }

    /**
     * @param url The url
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
