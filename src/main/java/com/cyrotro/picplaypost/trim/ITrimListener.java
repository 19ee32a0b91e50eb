package com.cyrotro.picplaypost.trim;

/**
 * Hears a video trim: the position reached inside the trim window, then the end.
 */
public interface ITrimListener {

    /**
     * @param progress ms written so far, counted from the trim start
     */
    void trimProgressChanged(int progress);

    void trimFinished();
}
