/*
 * Base of the video renderers: holds the context and the three runnables that run render(),
 * decodeSound() and renderSound() on their own threads. The render thread marks the renderer
 * terminated and finished when it ends, also when render() fails, so callers polling isFinished
 * or waiting in stopPlayback do not wait for ever; the failure itself still reaches the thread's
 * uncaught-exception handler.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;

import java.io.IOException;

public abstract class VideoRendererBase {

    protected Context context;
    protected RenderExecutor renderExecutor;
    protected RenderDecodeSoundExecutor decodeSoundExecutor;
    protected RenderSoundExecutor soundExecutor;

    /** True once the render loop has released its decoders and encoder. */
    public volatile boolean finished = false;
    /** True once the render loop has ended. */
    protected volatile boolean terminated = false;

    public VideoRendererBase(Context context) {
        this.context = context;
    }

    protected abstract void render() throws IOException;

    protected abstract void renderSound();

    protected abstract void decodeSound();

    class RenderExecutor implements Runnable {
        @Override
        public void run() {
            try {
                render();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                terminated = true;
                finished = true;
            }
        }
    }

    class RenderDecodeSoundExecutor implements Runnable {
        @Override
        public void run() {
            decodeSound();
        }
    }

    class RenderSoundExecutor implements Runnable {
        @Override
        public void run() {
            renderSound();
        }
    }
}
