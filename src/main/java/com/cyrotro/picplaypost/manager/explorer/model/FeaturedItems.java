/*
 * Holds the list of featured items that Gson fills from the featuresitems.json response.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import java.util.ArrayList;
import java.util.List;

public class FeaturedItems {

    /**
     * Starts as an empty list, so a new instance never returns null; the setter keeps the given
     * list itself and accepts null.
     */
    private List<Featureditem> featureditems = new ArrayList<Featureditem>();

    /**
     * 
     * @return
     *     The featureditems
     */
    public List<Featureditem> getFeatureditems() {
        return featureditems;
    }

    /**
     * 
     * @param featureditems
     *     The featureditems
     */
    public void setFeatureditems(List<Featureditem> featureditems) {
        this.featureditems = featureditems;
    }

}
