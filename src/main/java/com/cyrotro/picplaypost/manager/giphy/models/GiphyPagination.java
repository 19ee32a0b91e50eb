/*
 * Holds a response's paging counts. Gson binds total_count to totalCount, and any missing key
 * leaves its int at 0.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

public class GiphyPagination {
    public int totalCount;
    public int count;
    public int offset;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyPagination{");
        sb.append("totalCount=").append(totalCount);
        sb.append(", count=").append(count);
        sb.append(", offset=").append(offset);
        sb.append('}');
        return sb.toString();
    }
}
