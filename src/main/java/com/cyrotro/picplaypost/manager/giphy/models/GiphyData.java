/*
 * Holds one GIF entry as Gson fills it, with public fields bound from snake_case JSON keys. The
 * getters return Guava Optionals instead of null. Plain fields go through fromNullable. Media
 * values walk from images to the original or originalStill rendition and then to the wanted field,
 * using Optionals.flatMap at each level that may be null. A missing level at any point gives an
 * absent result rather than a NullPointerException.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import com.cyrotro.flambesdk.util.Dimensions;
import com.cyrotro.flambesdk.util.Optionals;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import static com.google.common.base.Optional.fromNullable;

public class GiphyData {
    public String type;
    public String id;
    // URL to the GIF's page.
    public String url;
    // URL using bitly to the GIF.
    public String bitlyGifUrl;
    /**
     * Bound from the bitly_url key by the underscore naming policy.
     */
    public String bitlyUrl;
    // URL to the GIF's page that is optimized for iframe embeds.
    public String embedUrl;
    // The username of the GIPHY account that uploaded the GIF (if any).
    public String username;
    // The original source URL of the GIF (if any).
    public String source;
    public String rating;
    public String caption;
    public String contentUrl;
    /**
     * Kept as a String, so the Date adapter registered in GiphyManager never parses it; it binds
     * import_datetime, and the next field binds rending_datetime.
     */
    public String importDatetime;
    public String rendingDatetime;
    /**
     * Null when the response has no images object; every media getter below handles that through
     * optionalImages.
     */
    public GiphyImages images;

    /**
     * Gives the mp4 URL of the original rendition; it is absent if images, original or the mp4
     * value is null.
     */
    public Optional<String> getVideoUrl() {
        return Optionals.flatMap(optionalOriginal(), new Function<GiphyMedia, Optional<String>>() {
            @Override public Optional<String> apply(final GiphyMedia original) {
                // Using fromNullable inside flatMap lets a present original with no mp4 still come
                // out absent.
                return fromNullable(original.mp4);
            }
        });
    }

    /**
     * Empty when images or the original rendition is missing; the same URL as getGifUrl.
     */
    public Optional<String> getOriginalUrl() {
        return Optionals.flatMap(optionalOriginal(), new Function<GiphyMedia, Optional<String>>() {
            @Override public Optional<String> apply(final GiphyMedia original) {
                return fromNullable(original.url);
            }
        });
    }

    public Optional<String> getType() {
        return fromNullable(type);
    }

    public Optional<String> getSource() {
        return fromNullable(source);
    }

    public Optional<String> getGifUrl() {
        return Optionals.flatMap(optionalOriginal(), new Function<GiphyMedia, Optional<String>>() {
            @Override public Optional<String> apply(final GiphyMedia original) {
                return fromNullable(original.url);
            }
        });
    }

    /**
     * Reads originalStill instead of original, so it can be present while getGifUrl is absent, and
     * the other way round.
     */
    public Optional<String> getStillUrl() {
        return Optionals.flatMap(optionalOriginalStill(), new Function<GiphyMedia, Optional<String>>() {
            @Override public Optional<String> apply(final GiphyMedia originalStill) {
                return fromNullable(originalStill.url);
            }
        });
    }

    /**
     * Uses transform rather than flatMap because a Dimensions object is always built, so absence
     * comes only from a missing images or original.
     */
    public Optional<Dimensions> getDimensions() {
        return optionalOriginal().transform(new Function<GiphyMedia, Dimensions>() {
            @Override public Dimensions apply(final GiphyMedia original) {
                return new Dimensions(original.width, original.height);
            }
        });
    }

    public Optional<Integer> getFrameCount() {
        return optionalOriginal().transform(new Function<GiphyMedia, Integer>() {
            @Override public Integer apply(final GiphyMedia original) {
                return original.frames;
            }
        });
    }

    public Optional<String> getUsername() {
        return fromNullable(username);
    }

    public Optional<String> getCaption() {
        return fromNullable(caption);
    }

    /**
     * Returns the same source field as getSource.
     */
    public Optional<String> getSourceWebsite() {
        return fromNullable(source);
    }

    public Optional<Integer> getGifFileSize() {
        return optionalOriginal().transform(new Function<GiphyMedia, Integer>() {
            @Override public Integer apply(final GiphyMedia original) {
                return original.size;
            }
        });
    }

    /**
     * Follows the same chain as optionalOriginal but stops at the still rendition.
     */
    private Optional<GiphyMedia> optionalOriginalStill() {
        return Optionals.flatMap(optionalImages(), new Function<GiphyImages, Optional<GiphyMedia>>() {
            @Override public Optional<GiphyMedia> apply(final GiphyImages images) {
                return fromNullable(images.originalStill);
            }
        });
    }

    /**
     * The shared first two steps of the original-based getters: images, then its original
     * rendition.
     */
    private Optional<GiphyMedia> optionalOriginal() {
        return Optionals.flatMap(optionalImages(), new Function<GiphyImages, Optional<GiphyMedia>>() {
            @Override public Optional<GiphyMedia> apply(final GiphyImages images) {
                return fromNullable(images.original);
            }
        });
    }

    private Optional<GiphyImages> optionalImages() {
        return fromNullable(images);
    }

    /**
     * String fields print inside quotes, so a null one shows as 'null'; images prints through
     * GiphyImages.toString.
     */
    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyData{");
        sb.append("type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", bitlyGifUrl='").append(bitlyGifUrl).append('\'');
        sb.append(", bitlyUrl='").append(bitlyUrl).append('\'');
        sb.append(", embedUrl='").append(embedUrl).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", source='").append(source).append('\'');
        sb.append(", rating='").append(rating).append('\'');
        sb.append(", caption='").append(caption).append('\'');
        sb.append(", contentUrl='").append(contentUrl).append('\'');
        sb.append(", importDatetime='").append(importDatetime).append('\'');
        sb.append(", rendingDatetime='").append(rendingDatetime).append('\'');
        sb.append(", images=").append(images);
        sb.append('}');
        return sb.toString();
    }
}
