/*
 * Groups three image entries, each its own class with a url, into one Gson-mapped object; each
 * getter returns an Optional that is absent when that entry was not present or set.
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import static com.google.common.base.Optional.fromNullable;

public class Thumbnails {

    @Expose
    @SerializedName("default")
    private Default _default;
    @Expose
    private Medium medium;
    @Expose
    private High high;

    /**
     * @return The _default
     */
    public Optional<Default> getDefault() {
        return fromNullable(_default);
    }

    /**
     * @param _default The default
     */
    public void setDefault(Default _default) {
        // Stores the reference as given; null clears the entry.
        this._default = _default;
    }

    /**
     * @return The medium
     */
    public Optional<Medium> getMedium() {
        return fromNullable(medium);
    }

    /**
     * @param medium The medium
     */
    public void setMedium(Medium medium) {
        this.medium = medium;
    }

    /**
     * @return The high
     */
    public Optional<High> getHigh() {
        return fromNullable(high);
    }

    /**
     * @param high The high
     */
    public void setHigh(High high) {
        this.high = high;
    }

}
