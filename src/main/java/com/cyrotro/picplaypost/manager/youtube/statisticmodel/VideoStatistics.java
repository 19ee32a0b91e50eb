package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Optional.fromNullable;

/**
 * That is used to manage youtube info i.e. viewcount, likecounts...etc.
 */
public class VideoStatistics {

    /**
     * Starts empty so an object built in code has a list to use.
     */
    @Expose
    private List<Item> items = new ArrayList<Item>();

    /**
     * @return The items
     */
    public Optional<List<Item>> getItems() {
        // Present unless setItems(null) was called, yet the list may be empty when nothing
        // matched.
        return fromNullable(items);
    }

    /**
     * @param items The items
     */
    public void setItems(List<Item> items) {
        // Stores the given list as is; null makes getItems() return absent.
        this.items = items;
    }

}
