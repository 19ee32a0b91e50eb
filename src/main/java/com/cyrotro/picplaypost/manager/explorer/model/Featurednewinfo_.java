/*
 * Holds the feed version and new-feed count that ExplorerApi emits after unwrapping.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import com.google.gson.annotations.Expose;

public class Featurednewinfo_ {

    /**
     * Boxed Integer fields stay null when the JSON omits them, unlike the int fields in
     * Featureditem.
     */
    @Expose
    private Integer feedversion;
    @Expose
    private Integer newfeedcount;

    /**
     * 
     * @return
     *     The feedversion
     */
    public Integer getFeedversion() {
        return feedversion;
    }

    /**
     * 
     * @param feedversion
     *     The feedversion
     */
    public void setFeedversion(Integer feedversion) {
        this.feedversion = feedversion;
    }

    /**
     * 
     * @return
     *     The newfeedcount
     */
    public Integer getNewfeedcount() {
        // Returns null when the count was absent, and auto-unboxing that into an int would throw
        // NullPointerException.
        return newfeedcount;
    }

    /**
     * 
     * @param newfeedcount
     *     The newfeedcount
     */
    public void setNewfeedcount(Integer newfeedcount) {
        this.newfeedcount = newfeedcount;
    }

}
