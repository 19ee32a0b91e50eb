/*
 * Wraps the featurednewinfo object from featuresitemsnew.json so Gson can map the top-level key;
 * ExplorerApi unwraps it.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import com.google.gson.annotations.Expose;

public class Featurednewinfo {

    @Expose
    private Featurednewinfo_ featurednewinfo;

    /**
     * 
     * @return
     *     The featurednewinfo
     */
    public Featurednewinfo_ getFeaturednewinfo() {
        // Null when the JSON had no such key.
        return featurednewinfo;
    }

    /**
     * 
     * @param featurednewinfo
     *     The featurednewinfo
     */
    public void setFeaturednewinfo(Featurednewinfo_ featurednewinfo) {
        this.featurednewinfo = featurednewinfo;
    }

}
