package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * One video entry with snippet and statistics; nested parts may each be missing.
 */
public class Item {

    @Expose
    private String kind;
    @Expose
    private String etag;
    /**
     * Plain string here, unlike the nested Id object in model.Item.
     */
    @Expose
    private String id;
    @Expose
    private Snippet snippet;
    @Expose
    private Statistics statistics;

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
     * @return The id
     */
    public Optional<String> getId() {
        // Absent when the response carried no id.
        return fromNullable(id);
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The snippet
     */
    public Optional<Snippet> getSnippet() {
        // Absent when the snippet part was not sent.
        return fromNullable(snippet);
    }

    /**
     * @param snippet The snippet
     */
    public void setSnippet(Snippet snippet) {
        this.snippet = snippet;
    }

    /**
     * @return The statistics
     */
    public Optional<Statistics> getStatistics() {
        // Absent when the statistics part was not sent; check before reading any counts.
        return fromNullable(statistics);
    }

    /**
     * @param statistics The statistics
     */
    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

}
