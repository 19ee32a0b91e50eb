package com.cyrotro.flambesdk.playground.video;

import com.squareup.okhttp.MediaType;

import java.io.File;
import java.util.Map;

/**
 * A class that contains video upload metadata.
 */
public class VideoUpload {

    private Map<String, Object> metadata;
    private String videoContentType;
    private String thumbnailContentType;
    private File thumbnail;
    private File video;

    /**
     * Creates a new VideoUpload object.
     *
     * @param metadata Instance of Map<String, Object> that contains the metadata.
     * @param videoContentType String with the MediaType of the video.
     * @param thumbnailContentType String with MediaType of the thumbnail.
     * @param video The video file.
     * @param thumbnail The thumbnail image file.
     */
    public VideoUpload(Map<String, Object> metadata, String videoContentType, String thumbnailContentType, File video, File thumbnail) {
        // The caller's map is kept and changed in place, so the caller sees the two content-type
        // entries; a null map throws here.
        this.metadata = metadata;
        // The content types travel in the metadata as well as in the fields, overwriting any
        // entries already under these keys.
        metadata.put("videoContentType", videoContentType);
        metadata.put("thumbnailContentType", thumbnailContentType);
        this.videoContentType = videoContentType;
        this.thumbnailContentType = thumbnailContentType;
        this.thumbnail = thumbnail;
        this.video = video;
    }

    /**
     * Gets the metadata.
     *
     * @return a Map that contains the metadata
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Gets the media type of the video.
     *
     * @return a MediaType
     */
    public MediaType getVideoContentType() {
        // Parsed on every call; a string that MediaType cannot parse gives null rather than an
        // exception.
        return MediaType.parse(videoContentType);
    }

    /**
     * Gets the media type of the thumbnail.
     *
     * @return a MediaType
     */
    public MediaType getThumbnailContentType() {
        return MediaType.parse(thumbnailContentType);
    }

    /**
     * Gets the thumbnail file.
     *
     * @return a File
     */
    public File getThumbnail() {
        return thumbnail;
    }

    /**
     * Gets the video file.
     *
     * @return a File
     */
    public File getVideo() {
        return video;
    }
}
