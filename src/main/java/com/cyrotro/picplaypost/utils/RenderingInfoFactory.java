/*
 * Builds rendering inputs and derived values from the app's objects. createFrameInputInfo sets up
 * a one-placeholder frame that plays a single imported video into a cache file, and
 * sortPlaceholders orders placeholders for playback. getTotalDuration sums or takes the maximum of
 * video lengths depending on play mode, and createCacheVideoPath names the output file.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLOutputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLSongInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenderingInfoFactory {

    /**
     * The frame takes the trimmed size, renders to a new cache file, repeats, and uses 2x2 bitmaps
     * as its background and placeholder image. The placeholder gets the video's size, rotation and
     * scale, plus the codec name to test, which also becomes its caption.
     */
    public static GLFrameInputInfo createFrameInputInfo( Context context, ImportVideoInfo info ){

        GLFrameInputInfo input = new GLFrameInputInfo();
        GLOutputInfo output = new GLOutputInfo();

        input.width = info.getTrimWidth();
        input.height = info.getTrimHeight();
        input.setClearColor( Color.WHITE );
        output.setFilePath( RenderingInfoFactory.createCacheVideoPath( context ) );

        input.setMediaUri( info.getVideoUri() );
        input.setLoopCount(15000);
        input.setRepeating(true);
        Bitmap back = Bitmap.createBitmap(2,2, Bitmap.Config.ARGB_8888);

        RectF pos = new RectF( 0, 0, 2, 2 );
        output.setPosition(new PointF(pos.left,pos.top));
        output.setBitmap(back);
        output.setBitmapWidth(back.getWidth());
        output.setBitmapHeight( back.getHeight());

        input.setOutput(output);
        input.setPlaySequentially(false);

        ArrayList<GLPlaceholderInfo> infos = new ArrayList<GLPlaceholderInfo>();


        GLPlaceholderInfo phInfo = new GLPlaceholderInfo(0,null,info.getRotation(),Bitmap.createBitmap(2,2, Bitmap.Config.ARGB_8888));
        phInfo.setVolume(100);
        phInfo.setMirrored( false );
        phInfo.setFlippedVertically(false);
        phInfo.setMediaWidth(info.getWidth());
        phInfo.setMediaHeight(info.getHeight());
        phInfo.setScaleY(0f);
        phInfo.setScaleX(info.getScale());
        phInfo.setBounds(new RectF(0, 0, info.getTrimWidth(), info.getTrimHeight()));
        // The centre is half the trim size; for example, 640x480 gives (320, 240).
        phInfo.setCenter( new PointF(info.getTrimWidth()/2,info.getTrimHeight()/2) );
        phInfo.setDuration( 15000L );
        phInfo.setCodecName( info.getTestCodec() );
        phInfo.setCaption( info.getTestCodec() );
        infos.add( phInfo );

        input.setPlaceholders(infos);
        input.setSong(new GLSongInfo());

        return input;
    }

    /**
     * Puts placeholders with ready video first, in ascending play order, then all others in input
     * order. Only strictly larger orders are swapped, so equal play orders keep their input order.
     */
    public static ArrayList<PPPPlaceholderInstance> sortPlaceholders(List<PPPPlaceholderInstance> placeholders){

        ArrayList<PPPPlaceholderInstance> videos = new ArrayList<>();
        ArrayList<PPPPlaceholderInstance> others = new ArrayList<>();

        for( PPPPlaceholderInstance placeholder : placeholders ){
            if( placeholder.isMediaReady() && placeholder.getMedia().isVideo() ){
                videos.add(placeholder);
            } else {
                others.add(placeholder);
            }
        }

        if( videos.size() > 1 ){
            // Bubble sort by play order; "swapped" stays true once a pass makes no swap
            boolean swapped = false;
            while( !swapped ){
                swapped = true;
                // For example, with orders 3,1,2 the first pass swaps to 1,3,2 and then to 1,2,3;
                // the second pass swaps nothing and ends the loop.
                for( int index = 0; index < videos.size()-1; index++ ){
                    if( videos.get( index ).getMedia().getPlayOrder() > videos.get( index + 1 ).getMedia().getPlayOrder() ){
                        PPPPlaceholderInstance temp = videos.get(index);
                        videos.set(index,videos.get(index+1));
                        videos.set(index+1,temp);
                        swapped = false;
                    }
                }
            }
        }

        videos.addAll( others );
        return videos;
    }

    /**
     * Only ready video placeholders count. Sequential play adds their durations and parallel play
     * takes the longest, so 4000 and 6000 give 10000 or 6000. The application object must be an
     * ApplicationState, or the cast throws.
     */
    public static long getTotalDuration( Context context, PPPFrameInstance frameInstance ){

        ApplicationState appState = (ApplicationState) context.getApplicationContext();
        long totalDuration = 0;

        for( PPPPlaceholderInstance placeholder : frameInstance.getPlaceholderList() ){
            if( placeholder.isMediaReady() && placeholder.getMedia().isVideo() ) {
                if ( appState.isPlaySequentially() ) {
                    totalDuration += placeholder.getMedia().getCacheItem().getVideoDuration();
                } else {
                    totalDuration = Math.max(totalDuration, placeholder.getMedia().getCacheItem().getVideoDuration());
                }
            }
        }

        return totalDuration;
    }

    /**
     * The file is named in the app cache folder to the second, so two calls in the same second
     * return the same path.
     */
    public static String createCacheVideoPath( Context context ) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        Date resultDate = new Date( System.currentTimeMillis() );
        File cacheDir = context.getCacheDir();
        File cacheFile = new File( cacheDir, "PicPlayPost_"+sdf.format(resultDate)+".mp4" );
        String videoPath = cacheFile.getAbsolutePath();
        return videoPath;
    }

}
