/*
 * Holds the status and msg values of a response's meta object; both stay null when those keys are
 * absent.
 */
package com.cyrotro.picplaypost.manager.giphy.models;

public class GiphyMeta {
    public String status;
    public String msg;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GiphyMeta{");
        sb.append("status='").append(status).append('\'');
        sb.append(", msg='").append(msg).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
