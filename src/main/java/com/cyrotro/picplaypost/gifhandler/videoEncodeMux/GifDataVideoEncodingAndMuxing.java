/*
 * Turns a decoded GIF into an MP4 clip with MediaCodec and MediaMuxer. prepare must run before
 * encode: it stores the frame bitmaps and count and fixes the output size from the GIF interface.
 * encode then loops, feeding scaled, colour-converted frames to the H.264 encoder while draining
 * its output into the muxer, until the end-of-stream flag comes back out. findColorFormat picks
 * the YUV layout that toYuv420 writes.
 */
package com.cyrotro.picplaypost.gifhandler.videoEncodeMux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.cyrotro.picplaypost.gifhandler.GifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import rx.subjects.PublishSubject;

/**
 * Encodes the frames of a decoded GIF to H.264 at the GIF interface's video size, each frame
 * lasting its GIF delay, and muxes them into an MP4 at the result file. Frames are fed to the
 * encoder as YUV 4:2:0 byte buffers; progress goes to the subject in percent of the frames queued.
 */
public class GifDataVideoEncodingAndMuxing {
    private static final String MIME_TYPE = "video/avc";
    /**
     * A 2 Mbit/s target; the frame rate is only a hint to the encoder, since the timestamps come
     * from the GIF delays.
     */
    private static final int BIT_RATE = 2000000;
    private static final int FRAME_RATE = 15;
    private static final int DEFAULT_DELAY_MS = 100;
    /**
     * A 10 ms wait on each dequeue call, so the loop keeps polling instead of blocking.
     */
    private static final long TIMEOUT_US = 10000;

    private final GifInterface gifInterface;
    private final File resultFile;
    private final PublishSubject<Integer> progress;
    private List<Bitmap> frames;
    /**
     * May exceed frames.size(); frame indices wrap around, so frames repeat.
     */
    private int frameCount;
    private int width;
    private int height;

    public GifDataVideoEncodingAndMuxing(Context context, GifInterface gifInterface, File resultFile, PublishSubject<Integer> progress) {
        this.gifInterface = gifInterface;
        this.resultFile = resultFile;
        this.progress = progress;
    }

    public void prepare(List<Bitmap> frames, int frameCount) {
        this.frames = frames;
        this.frameCount = frameCount;
        Point size = gifInterface.getVideoSize();
        // The encoder needs even dimensions.
        width = size.x / 2 * 2;
        // Rounds down, e.g. a 301x201 video size gives 300x200; toYuv420 needs even sizes for its
        // 2x2 chroma blocks.
        height = size.y / 2 * 2;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * Blocks until the whole clip is written.
     */
    public void encode() throws IOException {
        // Checked before the file is touched, so a missing prepare or an empty size leaves any old
        // result in place.
        if (frames == null || frames.isEmpty() || width <= 0 || height <= 0) {
            throw new IOException("No GIF frames to encode");
        }
        int colorFormat = findColorFormat();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        resultFile.delete();
        MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaMuxer muxer = null;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(resultFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int[] argb = new int[width * height];
            // Reused for every frame: one luma byte per pixel plus a quarter byte per pixel for
            // each chroma plane, e.g. 300x200 needs 60000 + 30000 = 90000 bytes.
            byte[] yuv = new byte[width * height * 3 / 2];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Stays -1 until the encoder reports its output format; samples are written only once
            // the track exists.
            int track = -1;
            int queued = 0;
            long ptsUs = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        if (queued == frameCount) {
                            // An empty buffer carrying only the end-of-stream flag; the encoder
                            // echoes this flag on its last output buffer, which ends the loop.
                            encoder.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // Starts at the GIF's current frame and wraps: current frame 3, five
                            // frames and 4 already queued give frame 2.
                            int frame = (gifInterface.getCurrentFrame() + queued) % frames.size();
                            Bitmap scaled = Bitmap.createScaledBitmap(frames.get(frame), width, height, true);
                            scaled.getPixels(argb, 0, width, 0, 0, width, height);
                            toYuv420(argb, yuv, colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            ByteBuffer input = encoder.getInputBuffer(inIndex);
                            input.clear();
                            input.put(yuv);
                            encoder.queueInputBuffer(inIndex, 0, yuv.length, ptsUs, 0);
                            int delay = gifInterface.getDelay(frame);
                            // Timestamps advance by each frame's own delay, e.g. 70 ms adds 70000
                            // µs, and this sets the clip's timing.
                            ptsUs += 1000L * (delay > 0 ? delay : DEFAULT_DELAY_MS);
                            queued++;
                            // Dividing by frameCount + 1 keeps the value below 100 while frames
                            // are queued: 9 of 9 frames gives 90.
                            progress.onNext(queued * 100 / (frameCount + 1));
                        }
                    }
                }

                // Output is drained on every pass, even while input is still going in, so full
                // output buffers do not hold up new input.
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Happens before the first encoded data; the muxer must have its track and be
                    // started before writeSampleData.
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    ByteBuffer output = encoder.getOutputBuffer(outIndex);
                    // Codec config data already sits in the output format the muxer got.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        muxer.writeSampleData(track, output, info);
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            if (track < 0) {
                throw new IOException("The encoder gave no output format");
            }
            // Finishes the MP4; the finally block still releases the encoder and muxer when any
            // step throws.
            muxer.stop();
        } finally {
            encoder.stop();
            encoder.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Semi-planar (NV12) unless the device's H.264 encoder only takes planar (I420) input.
     */
    private static int findColorFormat() {
        int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) continue;
            for (String type : codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME_TYPE)) continue;
                boolean hasPlanar = false;
                for (int colorFormat : codecInfo.getCapabilitiesForType(type).colorFormats) {
                    if (colorFormat == semiPlanar) return semiPlanar;
                    hasPlanar |= colorFormat == planar;
                }
                // The first H.264 encoder that lists semi-planar returns it; one that lists only
                // planar returns planar, and one that lists neither is skipped.
                if (hasPlanar) return planar;
            }
        }
        return semiPlanar;
    }

    /**
     * ARGB pixels to BT.601 YUV 4:2:0: the Y plane, then either interleaved U/V pairs or a U plane
     * followed by a V plane, each chroma sample taken from the top-left pixel of its 2x2 block.
     */
    private void toYuv420(int[] argb, byte[] yuv, boolean planar) {
        int frameSize = width * height;
        int chromaSize = frameSize / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 limited-range coefficients, with +128 for rounding: white gives Y
                // 235 and U, V 128, black gives Y 16; alpha is ignored.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // Index of the 2x2 block in a half-size chroma grid, e.g. x 4 and y 2 in a
                    // 300-wide frame give 1 * 150 + 2 = 152.
                    int chroma = (y / 2) * (width / 2) + x / 2;
                    if (planar) {
                        yuv[frameSize + chroma] = u;
                        yuv[frameSize + chromaSize + chroma] = v;
                    } else {
                        yuv[frameSize + 2 * chroma] = u;
                        yuv[frameSize + 2 * chroma + 1] = v;
                    }
                }
            }
        }
    }
}
