/*
 * Holds five counters for a video item, each stored as a String exactly as Gson read it from JSON,
 * not parsed into numbers. Getters wrap each field in a Guava Optional, so a counter missing from
 * the payload comes back absent instead of null.
 */
package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

public class Statistics {

    /**
     * Kept as String, so callers parse it themselves, e.g. Long.parseLong on "1234", and must
     * handle non-numeric text.
     */
    @Expose
    private String viewCount;
    @Expose
    private String likeCount;
    @Expose
    private String dislikeCount;
    @Expose
    private String favoriteCount;
    @Expose
    private String commentCount;

    /**
     * @return The viewCount
     */
    public Optional<String> getViewCount() {
        // Absent when the JSON had no viewCount key.
        return fromNullable(viewCount);
    }

    /**
     * @param viewCount The viewCount
     */
    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * @return The likeCount
     */
    public Optional<String> getLikeCount() {
        return fromNullable(likeCount);
    }

    /**
     * @param likeCount The likeCount
     */
    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    /**
     * @return The dislikeCount
     */
    public Optional<String> getDislikeCount() {
        // Like the other getters, this does not return null itself; only the wrapped value can be
        // missing.
        return fromNullable(dislikeCount);
    }

    /**
     * @param dislikeCount The dislikeCount
     */
    public void setDislikeCount(String dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    /**
     * @return The favoriteCount
     */
    public Optional<String> getFavoriteCount() {
        return fromNullable(favoriteCount);
    }

    /**
     * @param favoriteCount The favoriteCount
     */
    public void setFavoriteCount(String favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    /**
     * @return The commentCount
     */
    public Optional<String> getCommentCount() {
        return fromNullable(commentCount);
    }

    /**
     * @param commentCount The commentCount
     */
    public void setCommentCount(String commentCount) {
        // Setting null makes getCommentCount report absent.
        this.commentCount = commentCount;
    }

}
