package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Optional.fromNullable;

/**
 * Top-level search response holding results and paging tokens.
 */
public class Videos {

    @Expose
    private String kind;
    @Expose
    private String etag;
    /**
     * Null on the last page, so an absent token means there is nothing more to fetch.
     */
    @Expose
    private String nextPageToken;
    @Expose
    private String prevPageToken;
    @Expose
    private PageInfo pageInfo;
    /**
     * Starts empty so an object built in code has a list to use.
     */
    @Expose
    private List<Item> items = new ArrayList<Item>();

    /**
     * @return The kind
     */
    public Optional<String> getKind() {
        return fromNullable(kind);
    }

    /**
     * @param kind The kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * @return The etag
     */
    public Optional<String> getEtag() {
        return fromNullable(etag);
    }

    /**
     * @param etag The etag
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * @return The nextPageToken
     */
    public Optional<String> getNextPageToken() {
        // Pass this token to request the next page; absent means the end is reached.
        return fromNullable(nextPageToken);
    }

    /**
     * @param nextPageToken The nextPageToken
     */
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    /**
     * @return The prevPageToken
     */
    public Optional<String> getPrevPageToken() {
        // Absent on the first page.
        return fromNullable(prevPageToken);
    }

    /**
     * @param prevPageToken The prevPageToken
     */
    public void setPrevPageToken(String prevPageToken) {
        this.prevPageToken = prevPageToken;
    }

    /**
     * @return The pageInfo
     */
    public Optional<PageInfo> getPageInfo() {
        return fromNullable(pageInfo);
    }

    /**
     * @param pageInfo The pageInfo
     */
    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * @return The items
     */
    public Optional<List<Item>> getItems() {
        // Always present unless setItems(null) was called, yet may hold an empty list when there
        // were no results.
        return fromNullable(items);
    }

    /**
     * @param items The items
     */
    public void setItems(List<Item> items) {
        // Stores the given list as is; a null argument makes getItems() return absent.
        this.items = items;
    }

}
