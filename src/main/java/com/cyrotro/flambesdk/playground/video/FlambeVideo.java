/*
 * Holds a video record read from JSON: a page URL, private and public URLs for the video and for
 * its thumbnail, and a description URL. Each lives in its own nested object and is reached only
 * through getters.
 */
package com.cyrotro.flambesdk.playground.video;

import com.google.gson.annotations.Expose;

public class FlambeVideo {

    @Expose
    private Page page;

    @Expose
    private Video video;

    @Expose
    private Thumbnail thumbnail;

    @Expose
    private Description description;

    public Page getPage() {
        return page;
    }

    public Video getVideo() {
        return video;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public Description getDescription() {
        return description;
    }

    public class Description {

        @Expose
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public class Page {

        @Expose
        private String url;

        public String getUrl() {
            return url;
        }
    }

    /**
     * Thumbnail and Video have the same two fields but are kept as separate types.
     */
    public class Thumbnail {

        @Expose
        private String privateUrl;

        @Expose
        private String publicUrl;

        public String getPrivateUrl() {
            return privateUrl;
        }

        public String getPublicUrl() {
            return publicUrl;
        }
    }

    public class Video {

        @Expose
        private String privateUrl;

        @Expose
        private String publicUrl;

        public String getPrivateUrl() {
            return privateUrl;
        }

        public String getPublicUrl() {
            return publicUrl;
        }

    }
}
