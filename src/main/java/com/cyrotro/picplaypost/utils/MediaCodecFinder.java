/*
 * Picks a decoder that can actually decode a given video. findCodec opens the source with a
 * MediaExtractor and, for each video track, walks the candidate names from
 * MimeTypeUtils.findCodecs. Each candidate is created, configured, started and fed until it yields
 * a decoded frame or the track ends. The name of the first candidate to yield a frame is returned,
 * and release frees the extractor and codec afterwards. The fields carry state between these
 * steps, decodeFrame needs startDecoder to have run on a configured codec, and lock serialises
 * start, stop and decode.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaCodecFinder {

    protected String logTag = "MediaCodecFinder";
    /**
     * Created by each findCodec call; decodeFrame reads samples of the selected track from it.
     */
    private MediaExtractor extractor;
    /**
     * The candidate under test; set back to null whenever a candidate is dropped or released.
     */
    private MediaCodec codec = null;
    /**
     * Format of the last track examined, used to configure each candidate for that track.
     */
    MediaFormat format;
    /**
     * Fetched when the decoder starts; decodeFrame indexes it with the result of
     * dequeueInputBuffer.
     */
    ByteBuffer[] inputBuffers;
    /**
     * Set when the input runs out, the output carries the end flag, or a dequeue call throws;
     * while it is true, startDecoder does nothing.
     */
    boolean endOfStream = false;
    boolean decoderStarted = false;
    /**
     * Used for both the input and the output dequeue, so one decodeFrame call can wait up to 60
     * ms.
     */
    final long timeoutUs = 30000; //30ms timeout
    /**
     * A single object, created at start, refilled by each output dequeue and handed back by
     * decodeFrame, so the next call overwrites a caller's earlier result.
     */
    MediaCodec.BufferInfo bufferInfo;
    /**
     * Baseline in ms for the pacing check at the top of decodeFrame.
     */
    long startTimeMs = 0;
    /**
     * Guards decoder start, stop and decode, and the final pick of the name.
     */
    private Object lock = new Object();

    public MediaCodecFinder(){

    }

    /**
     * Returns the name of the first candidate that produced a frame, or null when none did. It
     * always ends by releasing the extractor and any open codec.
     */
    public String findCodec(Context context, Uri uri){
        String codecName = null;
        extractor = new MediaExtractor( );
        boolean gotOutput = false;
        try {
            extractor.setDataSource(context, uri, new HashMap<String, String>());
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int index = 0; index < extractor.getTrackCount(); index++) {

            format = extractor.getTrackFormat(index);
            String mime = format.getString(MediaFormat.KEY_MIME);

            // Only video tracks are tried; selecting the track makes readSampleData return its
            // samples.
            if (mime.startsWith("video/")) {
                extractor.selectTrack(index);

                // Candidates come grouped: names with neither "sw" nor "google" first, then
                // "google" names, then "sw" names.
                ArrayList<String> possibles = MimeTypeUtils.findCodecs(mime, 0, false);
                for (int posIndex = 0; posIndex < possibles.size(); posIndex++) {

                    String name = possibles.get(posIndex);
                    // Cleared so that startDecoder starts the freshly created codec.
                    decoderStarted = false;
                    // Each candidate decodes from the first sample, whatever an earlier one read.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                    //Try loading decoder
                    try {
                        // A name that fails to load is skipped; nothing has been opened yet, so
                        // there is nothing to release.
                        codec = MediaCodec.createByCodecName(name);
                        MediaCodecInfo info = codec.getCodecInfo();
                        Log.d(logTag, "Loaded decoder: " + name + " Info: " + info.getName());
                    } catch (Exception e) {
                        continue;
                    }

                    //Try configuring
                    try {
                        // No surface, no crypto and flags 0 configure it as a decoder with
                        // byte-buffer output.
                        codec.configure(format, null, null, 0);
                    } catch (Exception e) {
                        Log.d(logTag, "Configure failed");
                        gotOutput = false;
                        if (codec != null) codec.release();
                        codec = null;
                        continue;
                    }

                    MediaCodec.BufferInfo retValue = null;

                    //Try going through some frames
                    try {
                        // On a start failure the codec is stopped if possible, released, and the
                        // next candidate is tried.
                        startDecoder();
                    } catch (Exception e) {
                        try {
                            codec.stop();
                        } catch (Exception e1) {
                        }
                        codec.release();
                        codec = null;
                        Log.d(logTag, "Start decoder failed");
                        continue;
                    }

                    try {
                        // Each decodeFrame call feeds at most one sample, so a decoder that needs
                        // several samples before its first frame cycles this loop several times.
                        while ( retValue == null && !endOfStream ){
                            retValue = decodeFrame();
                            Log.d(logTag, "Retvalue is "+retValue);
                            if( retValue != null ){
                                Log.d(logTag,"Presentation time "+retValue.presentationTimeUs);
                            }
                            // Counts as success only for a frame with a non-negative time that
                            // arrived before the end of the stream.
                            if( retValue != null && retValue.presentationTimeUs>=0 && !endOfStream)
                                gotOutput = true;
                        }
                        // Ending without a frame drops the candidate. endOfStream is reset because
                        // startDecoder would otherwise skip starting the next one.
                        if( endOfStream ){
                            endOfStream = false;
                            codec.stop();
                            codec.release();
                            codec = null;
                            bufferInfo = null;
                            gotOutput = false;
                        }
                    }catch (Exception e) {
                        codec.stop();
                        codec.release();
                        codec = null;
                        Log.d(logTag, "Decode first frame failed");
                    }

                    // On success the codec is flushed and stopped here, and release() frees it
                    // later.
                    if( gotOutput ){
                        stopDecoder();
                        synchronized (lock) {
                            codecName = name;
                            Log.d(logTag, "Selected final codec " + codecName);
                            // Leaves only the candidate loop; further video tracks, if any, are
                            // still visited.
                            break;
                        }
                    }
                }
            }
        }
        release();
        // The result rests on gotOutput, so null comes back when no candidate produced a frame.
        if( !gotOutput ) {
            Log.e(logTag,"Can't find video info!");
            return null;
        }
        return codecName;
    }

    /**
     * Does nothing without a codec, after end of stream, or when already started; it must follow
     * configure.
     */
    public void startDecoder(){
        if( codec == null || endOfStream )
            return;
        if( !decoderStarted ){
            synchronized (lock){
                Log.d(logTag,"STARTING decoder ... ");
                codec.start();
                inputBuffers = codec.getInputBuffers();
                bufferInfo = new MediaCodec.BufferInfo();
                decoderStarted = true;
            }
        }
    }

    /**
     * A flush failure is only printed; the codec is still stopped and the flag cleared.
     */
    public void stopDecoder(){
        if( codec == null || !decoderStarted )
            return;
        synchronized (lock) {
            Log.d(logTag,"STOPPING decoder ... ");
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            decoderStarted = false;
            codec.stop();
        }
    }

    /**
     * Performs one decode step: queue at most one sample, then take at most one output buffer.
     * Returns bufferInfo when an output buffer was taken, otherwise null.
     */
    public MediaCodec.BufferInfo decodeFrame(){
        if( codec == null )
            return null;
        // Holds back while the last frame's time in ms lies ahead of the ms elapsed since
        // startTimeMs.
        if ( bufferInfo != null && bufferInfo.presentationTimeUs/1000 > System.currentTimeMillis()-startTimeMs ){
            return null;
        }
        synchronized (lock){

            if( !decoderStarted )
                return null;

            // Feed more data to the decoder.
            int inputBufIndex = 0;
            try {
                inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
            }catch (Exception e){
                // A throwing dequeue is treated as end of stream, so findCodec's loop stops.
                endOfStream = true;
                return null;
            }
            // A negative index means no input buffer was freed within the timeout; output is still
            // polled.
            if (inputBufIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufIndex];
                int retVal = extractor.readSampleData(buffer, 0);

                // A negative count means the track has no more samples, so an empty buffer carries
                // the end flag instead.
                if (retVal < 0) {
                    // Pass the end-of-stream flag to the decoder
                    Log.d(logTag, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endOfStream = true;
                } else {
                    // The sample time goes in as the presentation time and comes back on the
                    // output's bufferInfo.
                    codec.queueInputBuffer(inputBufIndex, 0, retVal, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }

            // Get the decoded frame
            int outputBufIndex = 0;
            try {
                outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }catch (Exception e){
                endOfStream = true;
                return null;
            }


            // The three info codes are negative and lead to a null return; any other value is a
            // real output buffer index.
            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(logTag, "DECODER: INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d(logTag, "DECODER: New format " + codec.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.d(logTag, "DECODER: dequeueOutputBuffer timed out!");
                    break;
                default:

                    try {
                        // The buffer goes back to the codec; the frame counts as output even if
                        // this release throws.
                        codec.releaseOutputBuffer(outputBufIndex, true);
                    } catch (Exception e){
                        Log.d(logTag, "Frame not complete");
                    }
                    return bufferInfo;
            }

            // Reached only after an info code, so the flags checked are whatever bufferInfo last
            // held.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(logTag, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                endOfStream = true;
            }
            return null;
        }
    }

    /**
     * Each resource is set to null after release, so a repeated call skips it.
     */
    public void release(){
        if( codec != null ) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if( extractor != null ) {
            extractor.release();
            extractor = null;
        }
        inputBuffers=null;
        bufferInfo=null;
    }

}
