/*
 * Callbacks a renderer uses to report its first drawn frame and its progress.
 */
package com.cyrotro.picplaypost.rendering.common;

public interface IVideoRendererListener {
    public void onFirstFrameDrawn();
    public void onProgressChanged(long progress);
}
