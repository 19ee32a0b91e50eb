/*
 * Reads a video's metadata into an ImportVideoInfo, checks whether a frame can be decoded from a
 * video, and formats seconds as a minutes-and-seconds string. Each reading method opens its own
 * MediaMetadataRetriever, so no state is shared between calls. readVideoInfo swaps width and
 * height for rotated videos before asking FrameUtils for a preview size that fits the shown aspect
 * ratio.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;

import java.io.IOException;

public class VideoUtils {

    // Tag for the class
    @SuppressWarnings("unused")
    protected static final String className = VideoUtils.class.getName();

    private static float maxWidth = 480.f;
    private static float maxHeight = 416.f;

    /**
     * Width, height, rotation and duration go through parseInt or parseLong, so a missing or
     * non-numeric value for any of them throws out of this method. Only a bitrate failure is
     * caught.
     */
    public static ImportVideoInfo readVideoInfo(Context context,
                                                Uri videoUri) throws IOException {

        ImportVideoInfo io = new ImportVideoInfo();

        MediaMetadataRetriever media_metadataRetriever = new MediaMetadataRetriever();
        media_metadataRetriever.setDataSource(context, videoUri);
        io.setWidth(Integer.parseInt(media_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        io.setHeight(Integer.parseInt(media_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        io.setRotation(Integer.parseInt(media_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
        Log.d("FrameThumbnail", "Import video: "+ io.getWidth() + " X " + io.getHeight());
        int displayWidth = io.getWidth();
        int displayHeight = io.getHeight();
        // Rotation 90 or 270 means the video shows turned a quarter turn. For example, 1920x1080
        // stored with rotation 90 shows as 1080x1920, which gives a ratio of 0.5625.
        if (io.getRotation() == 90 || io.getRotation() == 270) {
            displayWidth = io.getHeight();
            displayHeight = io.getWidth();
        }
        float videoRatio = (float) displayWidth / (float) displayHeight;

        // The preview size depends only on the shown ratio and the context. The scale is then
        // fixed at 1.
        int trimW = FrameUtils.getPreviewWidth(context, videoRatio);
        int trimH = FrameUtils.getPreviewHeight(context, videoRatio);
        io.setTrimWidth(trimW);
        io.setTrimHeight(trimH);
        io.setScale(1);

        Log.d("FrameThumbnail", "Scaled Import video: " + io.getTrimWidth() + " X " + io.getTrimHeight());

        // Bitrate is optional. If it is absent or fails to parse, the stack trace is printed and
        // this call sets no bitrate.
        try{
            io.setBitrate(Integer.parseInt(media_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
        }catch(Exception e){
            e.printStackTrace();
        }
        io.setMimeType(media_metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        io.setDurationMs(Long.parseLong(media_metadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        media_metadataRetriever.release();

        return io;
    }

    /**
     * Returns true or throws, and never returns false. A frame must decode and MimeTypeUtils must
     * report a video type.
     */
    public static boolean isValidVideo(Context context,
                                    Uri videoUri) throws NoFrameFoundException{

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        Bitmap bitmap = null;
        try{
            mmr.setDataSource(context,videoUri);
            bitmap = mmr.getFrameAtTime();
            if(bitmap != null){
                if(MimeTypeUtils.isVideo(context,videoUri)){
                    return true;
                }
            }
            // This fallback runs only when the default frame is null or the type check fails. It
            // asks for the first sync frame at or after time 0.
            bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        }catch(Exception e){
            Log.i("PPP","File Metadata Retreiver "+e.getMessage());
        }finally{
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null frame, or a frame from content that is not typed as video, both end in the same
        // exception.
        if(bitmap == null){
            throw new NoFrameFoundException();
        }else{
            if(MimeTypeUtils.isVideo(context,videoUri)){
                return true;
            }else{
                throw new NoFrameFoundException();
            }
        }
    }

    /**
     * Takes a path string rather than a Uri. Any exception while opening or decoding is logged and
     * gives false.
     */
    public static boolean canExtractFrame(String videoRef){

        MediaMetadataRetriever media_metadataRetriever = new MediaMetadataRetriever();

        boolean ok = false;
        try{
            media_metadataRetriever.setDataSource(videoRef);

            Bitmap frame = media_metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            media_metadataRetriever.release();

            if(frame != null){
                ok = true;
            }
        }catch(Exception e){
            Log.i("PPP","File Metadata retreiver "+e.getMessage());
        }

        return ok;
    }

    /**
     * Turns seconds into [-]mm:ss, and minutes are not capped. For example, 754 gives "12:34", -65
     * gives "-01:05" and 0 gives "00:00".
     */
    public static String formatDuration(int duration) {
        String m = "";

        if (duration < 0) {
            duration = -duration;
            m += "-";
        }

        int min = duration / 60;
        int sec = duration % 60;

        // Pads single digits with a leading zero so each field has at least two characters.
        if (min > 9) {
            m += "" + min;
        } else {
            m +=  "0" + min;
        }

        m += ":";

        if (sec > 9) {
            m += "" + sec;
        } else {
            m +=  "0" + sec;
        }

        return m;
    }

    /**
     * This checked exception carries no message, and its package-private constructor keeps code
     * outside this package from creating it.
     */
    public static class NoFrameFoundException extends Exception {
        NoFrameFoundException() {
            super();
        }
    }
}
