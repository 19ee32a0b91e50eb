/*
 * Pairs two optional strings, kind and videoId, read from JSON by Gson; each getter wraps its
 * field so a missing key becomes Optional.absent().
 */
package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class Id {

    @Expose
    private String kind;
    @Expose
    private String videoId;

    /**
     * @return The kind
     */
    public Optional<String> getKind() {
        // fromNullable does not throw; a null kind gives absent.
        return fromNullable(kind);
    }

    /**
     * @param kind The kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * @return The videoId
     */
    public Optional<String> getVideoId() {
        // Absent until Gson or setVideoId supplies a non-null value.
        return fromNullable(videoId);
    }

    /**
     * @param videoId The videoId
     */
    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
