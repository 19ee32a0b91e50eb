/*
 * Top-level body returned by both GiphyService calls. Gson sets the private fields directly. The
 * getters shield callers from missing parts by wrapping meta and pagination in Optional.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import static com.google.common.base.Optional.fromNullable;

public class GiphyResult {
    private List<GiphyData> data;
    private GiphyMeta meta;
    private GiphyPagination pagination;

    public List<GiphyData> getData() {
        // A missing data array yields a fresh empty list on each call, so items added to it are
        // not kept in this result.
        return data == null ? new ArrayList<GiphyData>() : data;
    }

    public Optional<GiphyMeta> getMeta() {
        return fromNullable(meta);
    }

    public Optional<GiphyPagination> getPagination() {
        return fromNullable(pagination);
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyResult{");
        sb.append("data=").append(data);
        sb.append(", meta=").append(meta);
        sb.append(", pagination=").append(pagination);
        sb.append('}');
        return sb.toString();
    }
}
