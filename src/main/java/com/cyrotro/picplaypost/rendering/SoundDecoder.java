/*
 * Reads the first audio track of a song or clip through MediaExtractor and a MediaCodec decoder
 * and writes the output into pcmBuffer as interleaved 16-bit stereo PCM, with bufferedBytes as the
 * fill level in bytes. Callers construct the object and call start. They then repeatedly call
 * feedInput plus fillPcmOutput, or fillPcmWithInput, which does both; flushTempBuffer drains
 * leftovers, and stop or seek and then release come last. Sources that are not 48 kHz stereo are
 * staged in tempBuffer, widened from mono, and either interpolated up to 48 kHz or compacted. Song
 * mode loops between startMs and endMs, and silent mode emits zero blocks with advancing
 * timestamps.
 */
package com.cyrotro.picplaypost.rendering;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLSongInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SoundDecoder {
    protected String tag = "SoundDecoder";
    private boolean ready = true;
    private MediaCodec codec = null;
    /**
     * Fill level of pcmBuffer in bytes. The next free short is at index bufferedBytes / 2, and
     * each stereo frame takes 4 bytes.
     */
    public int bufferedBytes = 0;
    boolean outputEnded = false;
    boolean inputEnded = false;
    /** The end-of-stream input buffer is queued; the codec output is still drained until its own end. */
    boolean endOfInputQueued = false;
    boolean codecStarted = false;
    private int decodedFrames = 0;

    /**
     * Taken from the song's getDuration() or the clip's getVolume() at construction, and reset to 0
     * when no usable audio track is found.
     */
    public int totalDuration = 0;
    /** Mixing weight, 0-100: the clip's or the song's volume. */
    public int volume = 100;
    /** Length of the clip in ms, set by the renderer from the placeholder's duration. */
    public long duration;
    /** Seek (ms) requested by seekTo and not yet carried out, -1 when none. */
    private volatile long pendingSeekMs = -1;

    // Codec buffers
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    long lastPosition = 0;

    /**
     * In silent mode, outputEnded becomes true once the synthetic presentation time reaches this
     * value.
     */
    public long targetTimeUs = 0;
    public boolean silent = false;

    /**
     * Holds 196608 shorts. Both fill methods refuse to add data once more than 60% of it (117964
     * shorts) is occupied.
     */
    public short [] pcmBuffer = new short[65536*3];
    /**
     * Staging area, counted in shorts by tempCount, for samples that need channel or rate
     * conversion before they reach pcmBuffer.
     */
    short [] tempBuffer = new short[65536];
    int tempCount = 0;

    /**
     * Held around codec and extractor calls in start, stop, feedInput, the fill methods and seek,
     * so those calls never overlap.
     */
    private Object codecLock = new Object();
    /**
     * Held while decoded samples are written into pcmBuffer and bufferedBytes is advanced.
     */
    public Object outputLock = new Object();

    final long initialTime = 0;


    private MediaExtractor extractor;
    MediaFormat format;
    private int channelCount = 0;
    private int sampleRate = 0;
    public int startMs;
    public int endMs;
    public boolean loop = true;
    private boolean isSong = false;

    // resampled output
    private int lastLeftSample = -100000;
    /**
     * -100000 lies outside the 16-bit range, so it marks "no previous sample" and makes
     * resampleUpTo48k seed the interpolation with the first new sample.
     */
    private int lastRightSample = -100000;
    /**
     * Fractional read position in input frames, advanced by sampleRate / 48000 per output frame;
     * resampleIndex is the whole input frame reached so far. Both persist across calls, so
     * interpolation continues across chunk boundaries.
     */
    double resamplePosition = 0.0;
    long resampleIndex = 0;
    MediaCodec.BufferInfo bufferInfo;
    GLPlaceholderInfo placeholderInfo;

    /**
     * A null or disabled song gives a silent decoder with no extractor or codec. It still gets a
     * BufferInfo so that the silent path can advance timestamps.
     */
    public SoundDecoder(Context context, GLSongInfo songInfo){
        if (songInfo == null || !songInfo.getEnabled()) {
            silent = true;
            isSong = true;
            bufferInfo = new MediaCodec.BufferInfo();
            return;
        }
        placeholderInfo = new GLPlaceholderInfo(99, null);
        placeholderInfo.setSourcePath(songInfo.getPath()); // set Path
        placeholderInfo.setVolume(songInfo.getDuration());  // not read for a song
        totalDuration = songInfo.getDuration();
        volume = songInfo.getVolume();

        tag += "_" + placeholderInfo.getIndex();

        extractor = new MediaExtractor();
        // A failure here is only printed, and construction continues with the track scan.
        try {
            extractor.setDataSource(songInfo.getPath());
        }catch(IOException e) {
            e.printStackTrace();
        }

        // Only the first track whose MIME type starts with "audio/" is used.
        for(int i=0; i< extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if(mime.startsWith("audio/")) {
                try{
                    extractor.selectTrack(i);
                    // Seeks to the same millisecond value that is stored in startMs below, so
                    // decoding begins at the loop start; the extractor takes microseconds.
                    extractor.seekTo(songInfo.getStartTime()*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                }catch(Exception e){
                    silent = true;
                    totalDuration = 0;
                    bufferInfo = new MediaCodec.BufferInfo();
                }
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                endMs = songInfo.getEndTime();
                startMs = songInfo.getStartTime();
                isSong = true;
                Log.d(tag, "Decoding song " + channelCount + " channels " + sampleRate + " Hz");
                return;
            }
        }
        // With no audio track the decoder is silent and bufferInfo stays null, which the silent
        // fill path tolerates.
        silent = true;
        totalDuration = 0;
    }
    /**
     * The duration comes from getVolume(). A placeholder that is not path-only returns early with
     * no extractor or codec and without being silent, so start does nothing and the fill methods
     * return false once they reach the codec check.
     */
    public SoundDecoder(Context context, GLPlaceholderInfo placeholderInfo) {
        this.placeholderInfo = placeholderInfo;
        totalDuration = placeholderInfo.getVolume();
        volume = placeholderInfo.getVolume();
        // A clip without usable audio plays silence for its whole length.
        targetTimeUs = placeholderInfo.getDuration() * 1000;

        if (!placeholderInfo.isPathOnly()) return;
        tag += "_" + this.placeholderInfo.getIndex();

        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(this.placeholderInfo.getSourcePath());
        }catch(IOException e) {
            e.printStackTrace();
        }

        for(int i=0; i< extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if(mime.startsWith("audio/")) {
                try{
                    extractor.selectTrack(i);
                    // Clips start decoding from the beginning of the file.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                }catch(Exception e){
                    silent = true;
                    totalDuration = 0;
                    bufferInfo = new MediaCodec.BufferInfo();
                }
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                Log.d(tag, "Decoding audio track " + channelCount + " channels " + sampleRate + " Hz");
                return;
            }
        }
        silent = true;
        totalDuration = 0;
    }

    /**
     * The input and output buffer arrays are fetched only after codec.start(). codecStarted blocks
     * a second start and gates feedInput and the fill methods.
     */
    public void start() {
        if (silent || codec == null || outputEnded || codecStarted) return;
        synchronized (codecLock) {
            Log.d(tag, "STARTING decoder ... ");

            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
            codecStarted = true;
        }
    }

    /**
     * lastPosition is reset even when the codec never started. flush runs before stop, and a flush
     * failure is printed without preventing the stop.
     */
    public void stop() {
        if (silent) return;
        lastPosition = 0;
        if (codec == null || !codecStarted) return;

        synchronized (codecLock) {
            Log.d(tag, "STOPPING decoder ... ");

            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codecStarted = false;
            codec.stop();
        }
    }

    /**
     * Incremented for each queued input, including the end-of-stream buffer but not an empty one
     * handed back at a loop rewind, and decremented for each output buffer in fillPcmOutput;
     * fillPcmWithInput leaves it unchanged.
     */
    private int queuedInputs = 0;
    public void feedInput() {
        if (silent || inputEnded || endOfInputQueued || codec == null) return;

        synchronized (codecLock) {
            if (!codecStarted) return;
            int inIndex = 0;
            try {
                // A timeout of 0 makes this non-blocking. A negative index means no input buffer
                // is free yet, and the call simply returns.
                inIndex = codec.dequeueInputBuffer(0);
            } catch (Exception e){
                e.printStackTrace();
                Log.d(tag, "fail at input buffer");
                inputEnded = true;
                return;
            }

            if (inIndex < 0) return;
            ByteBuffer buffer = inputBuffers[inIndex];
            // A size of zero or less means the extractor has no more samples for the selected
            // track.
            int sampleSize = extractor.readSampleData(buffer, 0);

            if (sampleSize <= 0 ) {
                // If this is a song and loop is enabled then rewind ...
                if (isSong && loop) {
                    // For a looping song the extractor rewinds to startMs and the resampler state
                    // is reset, so interpolation does not blend the old end into the new start.
                    extractor.seekTo(startMs *1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    resamplePosition = 0;
                    resampleIndex = 0;
                    lastLeftSample = -100000;
                    lastRightSample = -100000;
                    // The dequeued input buffer goes back to the codec empty.
                    codec.queueInputBuffer(inIndex, 0, 0, 0, 0);
                    return;
                } else {
                    Log.d(tag, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    // Otherwise an empty buffer carrying BUFFER_FLAG_END_OF_STREAM tells the
                    // decoder that no more input follows, and endOfInputQueued stops further
                    // feeding; inputEnded follows once the codec's output reaches its end.
                    codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfInputQueued = true;
                }
            } else {
                codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                extractor.advance();
            }
            queuedInputs++;
        }
    }

    /**
     * Pulls at most one decoded buffer per call, without blocking, and converts it into pcmBuffer.
     * It returns true when a buffer was consumed or a codec status was handled. It returns false
     * when the buffer is too full, when the codec is missing or not started, or on an error.
     */
    public boolean fillPcmOutput(long timeUs) {
        boolean done = false;
        if(bufferedBytes/2 > pcmBuffer.length*6/10) return false;

        if (silent) {
            // Silent mode appends 4096 bytes (1024 stereo frames) of zeros and advances the
            // timestamp by 1024 × 1000000 / 48000 = 21333 µs, the length of those frames at 48
            // kHz.
            int start = bufferedBytes;
            bufferedBytes += 4096;
            for(int i=start; i<=bufferedBytes; i+=2)
                pcmBuffer[i/2] = 0;
            done = true;

            // bufferInfo is null for a song with no audio track; in that case only the zeros are
            // written and outputEnded is never set here.
            if (bufferInfo != null) {
                bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 1024 * 1000000L / 48000, 0);
                if (bufferInfo.presentationTimeUs >= targetTimeUs)
                    outputEnded = true;
            }
            return done;
        }
        // After the codec's output has ended, samples still staged are converted, and once the
        // consumer has drained pcmBuffer below 4096 bytes what is left is padded with zeros to
        // one 4096-byte block, and outputEnded is set. While more data is still buffered, the
        // call returns false.
        if (inputEnded) {
            synchronized (outputLock) {
                flushTempBuffer();
            }
            if (bufferedBytes >= 4096) return false;
            for(int i=bufferedBytes/2; i<2048; i++)
                pcmBuffer[i] = 0;
            bufferedBytes = 4096;
            bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 1024 * 1000000L / 48000, 0);
            Log.d(tag, "Returning 0 buffer");
            outputEnded = true;
            return true;
        }
        if (codec == null) return done;

        synchronized (codecLock) {
            if(!codecStarted) return done;
            int outIndex = 0;
            try {
                // Non-blocking; the negative return values are the INFO_ codes handled in the
                // switch below.
                outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, "end of stream");
                inputEnded = true;
                return done;
            }

            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(tag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                    // The array is refreshed because indices returned from now on refer to the new
                    // set of buffers.
                    outputBuffers = codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer outputBuffer;
                    try {
                        outputBuffer = outputBuffers[outIndex];
                        // Position and limit narrow the view to the valid bytes that this
                        // BufferInfo describes.
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        Log.d(tag, "Read " + outputBuffer.remaining() + " total stored " + bufferedBytes + " buffer " + tempCount);
                        decodedFrames++;
                        queuedInputs--;

                        // The decoded data is stored only when the size check below passes; either
                        // way the codec buffer is released afterwards.
                        synchronized (outputLock) {
                            // Store Audio PCM to playback
                            if (bufferInfo.size <= pcmBuffer.length - (bufferedBytes/2)) {
                                // Fast path: 48 kHz stereo data is copied straight in as
                                // bufferInfo.size / 2 little-endian shorts.
                                if (sampleRate == 48000 && channelCount == 2) {
                                    outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmBuffer, bufferedBytes / 2, bufferInfo.size / 2);
                                    bufferedBytes += bufferInfo.size;
                                } else {
                                    outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tempBuffer, tempCount, bufferInfo.size / 2);
                                    tempCount += bufferInfo.size / 2;
                                    // Mono at 48 kHz is widened to stereo at once: n mono shorts
                                    // become 2n, so the byte count added is twice the decoded
                                    // size.
                                    if (sampleRate == 48000) { // Mono at 48 kHz
                                        monoToStereo(tempCount);
                                        tempCount *= 2;

                                        for (int i =0; i<tempCount; i++) {
                                            pcmBuffer[bufferedBytes / 2 + i] = tempBuffer[i];
                                        }

                                        bufferedBytes += bufferInfo.size * 2;
                                        tempCount = 0;
                                    } else if (tempCount > 15000) {
                                        if (sampleRate < 48000)
                                            resampleUpTo48k(tempCount);
                                        else
                                            copyToOutput(tempCount);
                                        tempCount = 0;
                                    }
                                }
                            }
                        }

                        // The output buffer is handed back before any loop handling, so the codec
                        // can reuse it.
                        codec.releaseOutputBuffer(outIndex, true);
                        // If this is a song and loop is enabled then rewind ...
                        if (isSong && endMs <= bufferInfo.presentationTimeUs/1000) {
                            // endMs is in milliseconds, hence the division of the microsecond
                            // timestamp. Once the timestamp passes endMs, a looping song seeks
                            // back to startMs, resets the resampler and flushes the codec, which
                            // discards buffers already queued past the end; a non-looping song
                            // ends.
                            if (loop) {
                                extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                resamplePosition = 0;
                                resampleIndex = 0;
                                lastRightSample = -100000;
                                lastLeftSample = -100000;
                                codec.flush();
                            } else {
                                outputEnded = true;
                            }
                        }
                        return true;
                    }catch (Exception e) {
                        Log.d(tag, "Frame not complete");
                        e.printStackTrace();
                        return done;
                    }
            }
            // An end-of-stream flag sets inputEnded, so the next call takes the zero-block branch.
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                inputEnded = true;
            }
            done = true;
        }

        return done;
    }
    /**
     * Works like fillPcmOutput but first queues one input sample itself, waiting up to 100 µs for
     * a free input buffer, so the caller does not need feedInput.
     */
    public boolean fillPcmWithInput(long timeUs) {
        applySeek();
        boolean done = false;
        if(bufferedBytes/2 > pcmBuffer.length*6/10) return false;

        if (silent) {
            int start = bufferedBytes;
            bufferedBytes += 4096;
            for(int i=start; i<=bufferedBytes; i+=2)
                pcmBuffer[i/2] = 0;
            done = true;

            if (bufferInfo != null) {
                bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 1024 * 1000000L / 48000, 0);
                if (bufferInfo.presentationTimeUs >= targetTimeUs)
                    outputEnded = true;
            }
            return done;
        }
        if (inputEnded) {
            synchronized (outputLock) {
                flushTempBuffer();
            }
            if (bufferedBytes >= 4096) return false;
            for(int i=bufferedBytes/2; i<2048; i++)
                pcmBuffer[i] = 0;
            bufferedBytes = 4096;
            bufferInfo.set(0, 0, bufferInfo.presentationTimeUs + 1024 * 1000000L / 48000, 0);
            Log.d(tag, "Returning 0 buffer");
            outputEnded = true;
            return true;
        }
        if (codec == null) return done;

        synchronized (codecLock) {
            if(!codecStarted) return done;
            int inIndex = 0;
            try {
                inIndex = endOfInputQueued ? -1 : codec.dequeueInputBuffer(100);
            } catch (Exception e){
                e.printStackTrace();
                Log.d(tag, "fail at input buffer");
                inputEnded = true;
                return done;
            }

            // When no input buffer is free, the call still goes on to drain output.
            if (inIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);

                if (sampleSize <= 0 ) {
                    // If this is a song and loop is enabled then rewind ...
                    if (isSong && loop) {
                        // The looping rewind hands the input buffer back empty and returns false
                        // without draining any output on this call.
                        extractor.seekTo(startMs *1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        resamplePosition = 0;
                        resampleIndex = 0;
                        lastLeftSample = -100000;
                        lastRightSample = -100000;
                        codec.queueInputBuffer(inIndex, 0, 0, 0L, 0);
                        return done;
                    } else {
                        Log.d(tag, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endOfInputQueued = true;
                    }
                } else {
                    codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }

            int outIndex = 0;
            try {
                outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, "end of stream");
                inputEnded = true;
                return done;
            }

            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(tag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                    outputBuffers = codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(tag, "DECODER: New format " + codec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    ByteBuffer outputBuffer;
                    try {
                        outputBuffer = outputBuffers[outIndex];
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        Log.d(tag, "Read " + outputBuffer.remaining() + " total stored " + bufferedBytes + " buffer " + tempCount);
                        decodedFrames++;

                        synchronized (outputLock) {
                            // Store Audio PCM to playback
                            if (bufferInfo.size <= pcmBuffer.length - (bufferedBytes/2)) {
                                if (sampleRate == 48000 && channelCount == 2) {
                                    outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcmBuffer, bufferedBytes / 2, bufferInfo.size / 2);
                                    bufferedBytes += bufferInfo.size;
                                } else {
                                    outputBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(tempBuffer, tempCount, bufferInfo.size / 2);
                                    tempCount += bufferInfo.size / 2;
                                    if (sampleRate == 48000) { // Mono at 48 kHz
                                        monoToStereo(tempCount);
                                        tempCount *= 2;

                                        for (int i =0; i<tempCount; i++) {
                                            pcmBuffer[bufferedBytes / 2 + i] = tempBuffer[i];
                                        }

                                        bufferedBytes += bufferInfo.size * 2;
                                        tempCount = 0;
                                    } else if (tempCount > 15000) {
                                        if (sampleRate < 48000)
                                            resampleUpTo48k(tempCount);
                                        else
                                            copyToOutput(tempCount);
                                        tempCount = 0;
                                    }
                                }
                            }
                        }

                        codec.releaseOutputBuffer(outIndex, true);
                        // If this is a song and loop is enabled then rewind ...
                        if (isSong && endMs <=  bufferInfo.presentationTimeUs/1000) {
                            if (loop) {
                                extractor.seekTo(startMs*1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                resamplePosition = 0;
                                resampleIndex = 0;
                                lastRightSample = -100000;
                                lastLeftSample = -100000;
                                codec.flush();
                            } else {
                                outputEnded = true;
                            }
                        }
                        return true;
                    }catch (Exception e) {
                        Log.d(tag, "Frame not complete");
                        e.printStackTrace();
                        return done;
                    }
            }
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(tag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                inputEnded = true;
            }
            done = true;
        }
        return done;
    }

    /**
     * Converts samples still staged below the 15000-short threshold; rates of 48 kHz and above go
     * through copyToOutput.
     */
    public void flushTempBuffer() {
        if (tempCount > 0){
            if (sampleRate < 48000)
                resampleUpTo48k(tempCount);
            else
                copyToOutput(tempCount);
            tempCount = 0;
        }
    }

    /**
     * Records a seek in ms; the decoding thread carries it out in applySeek or its next fill.
     */
    public void seekTo(long ms) {
        pendingSeekMs = ms;
    }

    public void applySeek() {
        long ms = pendingSeekMs;
        if (ms < 0) return;
        pendingSeekMs = -1;
        seek(ms);
    }

    /**
     * The argument is treated as milliseconds; the extractor receives it multiplied by 1000.
     */
    public void seek(long ms) {
        synchronized (codecLock) {
            if(isSong) {
                if (!silent && placeholderInfo != null) {
                    // Song positions wrap within the loop: with startMs 1000 and endMs 11000, an
                    // argument of 25000 gives 25000 % 10000 = 5000 and seeks to 6000 ms. A loop
                    // length of zero makes the modulo throw ArithmeticException.
                    long seekPos = (ms % (endMs - startMs));
                    extractor.seekTo((seekPos + startMs)*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    bufferedBytes = 0;
                    tempCount = 0;
                    inputEnded = false;
                    endOfInputQueued = false;

                    if (codecStarted) codec.flush();
                }
            }
            else if (ms > placeholderInfo.getDuration()) {
                // Past the clip's duration, the clip is marked ended and its buffered PCM is
                // cleared without seeking.
                outputEnded = true;
                if (codecStarted) codec.flush();
                bufferedBytes = 0;
                tempCount = 0;
            } else {
                // Within the clip, the extractor seeks to the closest sync sample, the codec is
                // flushed, buffered PCM is discarded, the clip is no longer ended and the
                // timestamp in bufferInfo is reset to 0.
                if (extractor != null)
                    extractor.seekTo(ms*1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                if (codecStarted) codec.flush();
                bufferedBytes = 0;
                tempCount = 0;
                outputEnded = false;
                inputEnded = false;
                endOfInputQueued = false;
                if (bufferInfo != null)
                    bufferInfo.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * This must be the last call, because the fill methods read pcmBuffer.length first and
     * pcmBuffer is null afterwards.
     */
    public void release() {
        if(extractor != null) {
            extractor.release();
            extractor = null;
        }
        if(codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        tempBuffer = null;
        pcmBuffer = null;
        inputBuffers = null;
        outputBuffers = null;
        bufferInfo = null;
        placeholderInfo = null;
        format = null;
    }

    /**
     * Linearly interpolates from sampleRate up to 48 kHz, appending at bufferedBytes / 2; mono
     * input is first duplicated to stereo. ratio is input frames per output frame, so 24000 Hz
     * gives 0.5 and each input frame yields two outputs: the previous sample at fraction 0, then
     * the midpoint between it and the current sample at fraction 0.5.
     */
    private void resampleUpTo48k(int sampleCount){
        int start = bufferedBytes/2;
        float ratio = 1f*sampleRate/48000;
        double  oldRPos = resamplePosition;
        long oldRIndex = resampleIndex;

        if (channelCount == 1) {
            monoToStereo(sampleCount);
            sampleCount *= 2;
        }

        if (lastLeftSample == -100000)
            lastLeftSample = tempBuffer[0];
        if (lastRightSample == -100000)
            lastRightSample = tempBuffer[1];

        // Each input frame gives at most 1 / ratio output frames, plus one at each end.
        int needed = bufferedBytes / 2 + (int) (sampleCount / ratio) + 4;
        if (pcmBuffer.length < needed)
            pcmBuffer = Arrays.copyOf(pcmBuffer, needed);


        // Left channel: linear interpolation into the even slots
        for(int i=0; i< sampleCount; i+=2) {
            // Emits output frames while the read position is still inside the current input
            // interval; the fraction resamplePosition - resampleIndex weights the current sample
            // against lastLeftSample.
            while((int)resamplePosition == resampleIndex){
                pcmBuffer[start] = (short)(int) (lastLeftSample + ((tempBuffer[i] -lastLeftSample) * (resamplePosition - resampleIndex)));
                start += 2;
                resamplePosition += ratio;
            }
            resampleIndex = (long) resamplePosition;
            lastLeftSample = tempBuffer[i];
        }

        // Right channel: same positions, odd slots
        start = bufferedBytes / 2 + 1;
        // Position and index are restored so that the right channel is sampled at exactly the same
        // positions as the left, filling the odd slots.
        resamplePosition = oldRPos;
        resampleIndex = oldRIndex;
        for(int i=1; i< sampleCount; i+=2) {
            while((int)resamplePosition == resampleIndex){
                pcmBuffer[start] =(short)(int) (lastRightSample + ((tempBuffer[i]-lastRightSample) * (resamplePosition - resampleIndex)));
                start += 2;
                resamplePosition += ratio;
            }
            resampleIndex = (long) resamplePosition;
            lastRightSample = tempBuffer[i];
        }

        // start ends one past the last odd slot written, so (start - 1) * 2 is the new byte level;
        // n frames add 4n bytes.
        bufferedBytes = ((start-1)*2);
    }

    /**
     * Decimates the staged frames from sampleRate down to 48 kHz, keeping whole frames: at 96 kHz
     * stereo, L0 R0 L1 R1 L2 R2 L3 R3 become L0 R0 L2 R2. Mono data is then duplicated to stereo
     * and appended to pcmBuffer.
     */
    private void copyToOutput(int sampleCount) {
        int channels = (channelCount == 1) ? 1 : 2;
        double ratio = 1.0 * sampleRate / 48000;
        int frames = (int) (sampleCount / channels / ratio);
        for (int j = 0; j < frames * channels; j++)
            tempBuffer[j] = tempBuffer[(int) (j / channels * ratio) * channels + j % channels];
        sampleCount = frames * channels;

        if (channelCount == 1) {
            monoToStereo(sampleCount);
            sampleCount *= 2;
        }

        if (pcmBuffer.length < bufferedBytes / 2 + sampleCount)
            pcmBuffer = Arrays.copyOf(pcmBuffer, bufferedBytes / 2 + sampleCount);

        for (int i = 0; i < sampleCount; i++) {
            pcmBuffer[bufferedBytes / 2 + i] = tempBuffer[i];
        }

        bufferedBytes += sampleCount * 2;
    }
    /**
     * Duplicates each of the first sampleCount shorts in place, walking backwards so that no source
     * is overwritten before it is read: [a, b] becomes [a, a, b, b].
     */
    private void monoToStereo(int sampleCount){
        if (tempBuffer.length < sampleCount*2)
            tempBuffer = new short[sampleCount*2];
        for(int i=sampleCount*2 -1; i>=0; i--)
            tempBuffer[i] = tempBuffer[i>> 1];
    }
}
