package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * One search result; every nested object may be missing and is returned as an Optional.
 */
public class Item {

    @Expose
    private String kind;
    @Expose
    private String etag;
    /**
     * Nested object rather than a plain string, unlike the id in statisticmodel.Item.
     */
    @Expose
    private Id id;
    @Expose
    private Snippet snippet;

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
    public Optional<Id> getId() {
        // Absent when the response carried no id object; check before reading the videoId.
        return fromNullable(id);
    }

    /**
     * @param id The id
     */
    public void setId(Id id) {
        this.id = id;
    }

    /**
     * @return The snippet
     */
    public Optional<Snippet> getSnippet() {
        // Absent when no snippet key was present, so titles and thumbnails may be unavailable.
        return fromNullable(snippet);
    }

    /**
     * @param snippet The snippet
     */
    public void setSnippet(Snippet snippet) {
        this.snippet = snippet;
    }

}
