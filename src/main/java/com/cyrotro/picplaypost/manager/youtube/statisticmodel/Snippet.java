package com.cyrotro.picplaypost.manager.youtube.statisticmodel;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * Video snippet; same as model.Snippet plus categoryId, every field nullable.
 */
public class Snippet {

    @Expose
    private String publishedAt;
    @Expose
    private String channelId;
    @Expose
    private String title;
    @Expose
    private String description;
    /**
     * Nested object that may be missing; check presence before reading any size.
     */
    @Expose
    private Thumbnails thumbnails;
    @Expose
    private String channelTitle;
    /**
     * Kept as a string and never converted to a number.
     */
    @Expose
    private String categoryId;
    @Expose
    private String liveBroadcastContent;

    /**
     * @return The publishedAt
     */
    public Optional<String> getPublishedAt() {
        // Absent when unsent; parse the string yourself if a date is needed.
        return fromNullable(publishedAt);
    }

    /**
     * @param publishedAt The publishedAt
     */
    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * @return The channelId
     */
    public Optional<String> getChannelId() {
        return fromNullable(channelId);
    }

    /**
     * @param channelId The channelId
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * @return The title
     */
    public Optional<String> getTitle() {
        return fromNullable(title);
    }

    /**
     * @param title The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return The description
     */
    public Optional<String> getDescription() {
        return fromNullable(description);
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The thumbnails
     */
    public Optional<Thumbnails> getThumbnails() {
        // Absent when no thumbnails object was sent.
        return fromNullable(thumbnails);
    }

    /**
     * @param thumbnails The thumbnails
     */
    public void setThumbnails(Thumbnails thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * @return The channelTitle
     */
    public Optional<String> getChannelTitle() {
        return fromNullable(channelTitle);
    }

    /**
     * @param channelTitle The channelTitle
     */
    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    /**
     * @return The categoryId
     */
    public Optional<String> getCategoryId() {
        // Absent when unsent; compare it as text.
        return fromNullable(categoryId);
    }

    /**
     * @param categoryId The categoryId
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * @return The liveBroadcastContent
     */
    public Optional<String> getLiveBroadcastContent() {
        // Raw string with no mapping to fixed values.
        return fromNullable(liveBroadcastContent);
    }

    /**
     * @param liveBroadcastContent The liveBroadcastContent
     */
    public void setLiveBroadcastContent(String liveBroadcastContent) {
        this.liveBroadcastContent = liveBroadcastContent;
    }

}
