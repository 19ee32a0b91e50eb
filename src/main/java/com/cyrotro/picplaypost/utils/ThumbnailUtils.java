/*
 * Grabs one frame from a MediaMetadataRetriever whose source is already set and shrinks it to the
 * shared thumbnailSize through BitmapUtils.createThumbnail. The full frame is freed afterwards.
 */
package com.cyrotro.picplaypost.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

public class ThumbnailUtils {
	public static int thumbnailSize = 100;
	
	/**
	 * Creates a thumbnail bitmap at the given second of the given video. 
	 */
	public static Bitmap getThumbnail(MediaMetadataRetriever retriever, int atSecond) {
        long start = System.currentTimeMillis();
		// Seconds become microseconds, the unit getFrameAtTime expects, so second 3 asks for
		// 3,000,000.
		Bitmap thumb = retriever.getFrameAtTime(1000000L * atSecond);
		if (thumb != null)
		{
			Bitmap cropThumb = BitmapUtils.createThumbnail(thumb, thumbnailSize);
			if (thumb.isRecycled() == false)
				thumb.recycle();
			if (cropThumb != null)
			{
				Log.d("PPP", "Thumbnail " + atSecond + "created in: " + (System.currentTimeMillis() - start) + " ms");
				return cropThumb;
			}
		}
		return null;
	}
}
