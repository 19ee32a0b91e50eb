package com.cyrotro.picplaypost.manager.youtube.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import static com.google.common.base.Optional.fromNullable;

/**
 * Text and thumbnail data of a search result; every field may be null after parsing.
 */
public class Snippet {

    /**
     * Kept as the raw string from the response; no date parsing happens here.
     */
    @Expose
    private String publishedAt;
    @Expose
    private String channelId;
    @Expose
    private String title;
    @Expose
    private String description;
    /**
     * Nested object; when missing, getThumbnails() returns absent and no thumbnail url can be
     * reached.
     */
    @Expose
    private Thumbnails thumbnails;
    @Expose
    private String channelTitle;
    @Expose
    private String liveBroadcastContent;

    /**
     * @return The publishedAt
     */
    public Optional<String> getPublishedAt() {
        // Absent when unsent; callers that need a date must parse the string themselves.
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
        // Check presence before reading any size, since the whole object may be missing.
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
     * @return The liveBroadcastContent
     */
    public Optional<String> getLiveBroadcastContent() {
        // Raw string from the response with no mapping to fixed values, so compare it as text.
        return fromNullable(liveBroadcastContent);
    }

    /**
     * @param liveBroadcastContent The liveBroadcastContent
     */
    public void setLiveBroadcastContent(String liveBroadcastContent) {
        this.liveBroadcastContent = liveBroadcastContent;
    }

}
