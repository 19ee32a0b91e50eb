package com.cyrotro.picplaypost.trimasync;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.trim.ITrimListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Writes the window [trimStartMs, trimEndMs] of the video at info.getVideoUri() into an MP4 at
 * outputPath, on its own thread. The coded samples are copied as they are (video from the sync
 * frame at or before the trim start, audio too unless the clip came from a GIF), with timestamps
 * moved so that the clip starts at 0 and the source rotation kept as the orientation hint.
 */
public class TrimVideoRendererAsync {
    private static final String tag = "TrimVideoRendererAsync";
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private final Context context;
    private final ImportVideoInfo info;
    private final String outputPath;
    private boolean exportAsGif;
    private ITrimListener trimListener;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public TrimVideoRendererAsync(Context context, ImportVideoInfo info, String outputPath) {
        this.context = context;
        this.info = info;
        this.outputPath = outputPath;
    }

    public void setExportAsGif(boolean exportAsGif) {
        this.exportAsGif = exportAsGif;
    }

    public void setTrimListener(ITrimListener trimListener) {
        this.trimListener = trimListener;
    }

    public void startTrim() {
        finished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trim();
                    if (!cancelled && trimListener != null) {
                        trimListener.trimFinished();
                    }
                } catch (Exception e) {
                    Log.e(tag, "Trim failed for " + info.getVideoUri(), e);
                    new File(outputPath).delete();
                } finally {
                    finished = true;
                }
            }
        }, tag).start();
    }

    public boolean isFinished() {
        return finished;
    }

    public void cancel() {
        cancelled = true;
    }

    private void trim() throws IOException {
        MediaFormat[] formats = new MediaFormat[2];
        MediaExtractor video = openTrack("video/", formats, 0);
        if (video == null) {
            throw new IOException("No video track in " + info.getVideoUri());
        }
        MediaExtractor audio = exportAsGif ? null : openTrack("audio/", formats, 1);
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            muxer.setOrientationHint(info.getRotation());
            int videoTrack = muxer.addTrack(formats[0]);
            int audioTrack = audio != null ? muxer.addTrack(formats[1]) : -1;
            muxer.start();

            long startUs = info.getTrimStartMs() * 1000;
            long endUs = info.getTrimEndMs() * 1000;
            video.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long baseUs = Math.max(0, video.getSampleTime());
            if (audio != null) {
                audio.seekTo(baseUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean videoDone = false;
            boolean audioDone = audio == null;
            while (!cancelled && (!videoDone || !audioDone)) {
                // The track whose next sample comes first is written next, so the file stays
                // interleaved.
                boolean useVideo = audioDone || (!videoDone && video.getSampleTime() <= audio.getSampleTime());
                MediaExtractor source = useVideo ? video : audio;
                buffer.clear();
                int size = source.readSampleData(buffer, 0);
                long sampleUs = source.getSampleTime();
                if (size < 0 || sampleUs > endUs) {
                    if (useVideo) videoDone = true; else audioDone = true;
                    continue;
                }
                if (sampleUs >= baseUs) {
                    buffer.position(0);
                    buffer.limit(size);
                    bufferInfo.set(0, size, sampleUs - baseUs, source.getSampleFlags());
                    muxer.writeSampleData(useVideo ? videoTrack : audioTrack, buffer, bufferInfo);
                    if (useVideo && trimListener != null) {
                        trimListener.trimProgressChanged((int) ((sampleUs - startUs) / 1000));
                    }
                }
                source.advance();
            }
            muxer.stop();
        } finally {
            muxer.release();
            video.release();
            if (audio != null) {
                audio.release();
            }
        }
    }

    /**
     * An extractor on the source with its first track of the given kind selected (its format goes
     * to formats[slot]), or null when the source has none.
     */
    private MediaExtractor openTrack(String mimePrefix, MediaFormat[] formats, int slot) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, info.getVideoUri(), new HashMap<String, String>());
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                formats[slot] = format;
                return extractor;
            }
        }
        extractor.release();
        return null;
    }
}
