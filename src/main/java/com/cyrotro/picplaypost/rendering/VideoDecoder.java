/*
 * Decodes the video track of one placeholder's clip into an OutputSurface (an external-OES texture
 * in a pbuffer context shared with the renderer's context), where OutputRenderer draws it. The
 * decoder is the codec named by the placeholder, else the preferred one stored by the codec test
 * for the track's MIME type, else the system's choice. Encoding pulls every frame with readFrame;
 * the preview pulls the frame due at the playback clock with syncFrame and keeps returning it until
 * the renderer has used it (advanceFrame). Seeks are recorded by seekTo and carried out on the
 * decoding thread by applySeek, which both frame calls run first.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.utils.MimeTypeUtils;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.IOException;

public class VideoDecoder extends VideoCoder {

    private String tag = "VideoDecoder";
    public boolean endOfStream = false;

    private final Context context;
    private final GLPlaceholderInfo placeholder;
    private final EGLContext sharedContext;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private OutputSurface outputSurface;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int heldIndex = -1;
    private boolean inputEnded = false;
    private MediaCodec.BufferInfo current;
    private boolean consumed = true;
    private long totalDurationMs = 0;
    private volatile long pendingSeekMs = -1;
    private long seekTargetUs = 0;

    public VideoDecoder(Context context, GLPlaceholderInfo placeholder, EGLContext sharedContext,
                        int decoderId, VideoRenderer owner) {
        this.context = context;
        this.placeholder = placeholder;
        this.sharedContext = sharedContext;
        tag += "_" + decoderId;
    }

    /**
     * Opens the clip and starts the decoder on a new OutputSurface, which stays current on the
     * calling thread. A clip or codec that fails throws on that thread.
     */
    public void prepare() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(placeholder.getSourcePath());
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = extractor.getTrackFormat(i);
                }
            }
            if (format == null) {
                throw new IOException("No video track in " + placeholder.getSourcePath());
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            outputSurface = new OutputSurface(format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT), sharedContext);
            placeholder.setOutputSurface(outputSurface);
            codec = createCodec(mime);
            codec.configure(format, outputSurface.getSurface(), null, 0);
            codec.start();
            Log.d(tag, "Decoding " + mime + " with " + codec.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private MediaCodec createCodec(String mime) throws IOException {
        String name = placeholder.getCodecName();
        if (name == null || name.length() == 0 || name.equals("N/A")) {
            name = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(MimeTypeUtils.getPreferredCodecKey(mime), null);
        }
        MediaCodec decoder = null;
        if (name != null) {
            try {
                decoder = MediaCodec.createByCodecName(name);
            } catch (Exception e) {
                Log.w(tag, "No codec " + name + ", using the default one");
            }
        }
        if (decoder == null) {
            decoder = MediaCodec.createDecoderByType(mime);
        }
        String used = String.valueOf(decoder.getName()).toLowerCase();
        if (used.contains("google") || used.contains("sw")) {
            UIUtils.softwareDecoderCount++;
        } else {
            UIUtils.hardwareDecoderCount++;
        }
        return decoder;
    }

    /** Length of the whole timeline in ms; the clip ends there at the latest. */
    public void setTotalDuration(long ms) {
        totalDurationMs = ms;
    }

    /**
     * Preview: the frame due at playbackMs on the clip's own clock (-1: the next one), latched
     * into the texture; the same frame until advanceFrame, then null until the next is due.
     */
    public synchronized MediaCodec.BufferInfo syncFrame(long playbackMs) {
        if (!consumed) return current;
        current = nextFrame(playbackMs);
        consumed = current == null;
        return current;
    }

    /** Encoding: the next decoded frame latched into the texture, or null when none is ready. */
    public synchronized MediaCodec.BufferInfo readFrame(long untilMs) {
        return nextFrame(untilMs);
    }

    /** The renderer has drawn the current frame. */
    public synchronized void advanceFrame() {
        consumed = true;
    }

    public void seekTo(long ms) {
        pendingSeekMs = ms;
    }

    /** Carries out a pending seek; past the clip's length the clip is ended. */
    public synchronized void applySeek() {
        long ms = pendingSeekMs;
        if (ms < 0 || codec == null) return;
        pendingSeekMs = -1;
        current = null;
        consumed = true;
        if (placeholder.getDuration() > 0 && ms > placeholder.getDuration()) {
            endOfStream = true;
            return;
        }
        extractor.seekTo(ms * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        heldIndex = -1;
        inputEnded = false;
        endOfStream = false;
        seekTargetUs = ms * 1000;
    }

    private MediaCodec.BufferInfo nextFrame(long untilMs) {
        applySeek();
        if (endOfStream || codec == null) return null;
        feedInput();
        if (heldIndex < 0) {
            heldIndex = codec.dequeueOutputBuffer(info, 0);
            if (heldIndex < 0) return null;
        }
        if (untilMs >= 0 && info.presentationTimeUs > untilMs * 1000) return null;
        // Frames before a seek target are dropped unseen.
        boolean render = info.size > 0 && info.presentationTimeUs >= seekTargetUs;
        codec.releaseOutputBuffer(heldIndex, render);
        heldIndex = -1;
        endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                || (totalDurationMs > 0 && info.presentationTimeUs >= totalDurationMs * 1000);
        if (!render) return null;
        outputSurface.awaitNewImage();
        MediaCodec.BufferInfo frame = new MediaCodec.BufferInfo();
        frame.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        return frame;
    }

    private void feedInput() {
        if (inputEnded) return;
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) return;
        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
        if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
        } else {
            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
    }

    public synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Log.e(tag, "Stopping the decoder failed", e);
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
    }
}
