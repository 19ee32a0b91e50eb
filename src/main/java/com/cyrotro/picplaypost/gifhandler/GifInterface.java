/*
 * Decodes a GIF file through GifDecoder and exposes its frames, delays and dimensions, and picks
 * an output video size from the standard aspect ratio nearest the GIF's own. load must run first;
 * collectFrames then copies every decoded frame into a list, sums their delays and sets both the
 * GIF and video sizes. getBitmap and getGifData run collectFrames lazily while that list is empty,
 * and currentFrame is only stored here for callers.
 */
package com.cyrotro.picplaypost.gifhandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.cyrotro.picplaypost.utils.FrameUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class GifInterface {

	
	private static int[] presetWidths = new int[]{240, 554, 1152, 1152};
	private static int[] presetHeights = new int[]{160, 416, 768, 864};
	private static int[] extraWidths = new int[]{160, 180, 480, 416, 768, 864, 720};
	private static int[] extraHeights = new int[]{240, 320, 640, 416, 1152, 1152, 1280};
	/**
	 * Stays 0 by 0 until collectFrames reads the decoder's logical screen size.
	 */
	Point gifSize = new Point(0, 0);
	Point videoSize = new Point(0, 0);
	GifDecoder decoder ; 
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Sum of the frame delays in milliseconds; a frame whose delay is not positive counts as 100.
	 */
	int totalDelay = 0 ;
	int currentFrame = 0;
	Context context;
	
	
	public GifInterface(Context c){
		context = c;
	}
	public void load(String f ) {
		decoder  = new GifDecoder();
		// A null path or missing file yields a null stream, which the decoder reports as
		// STATUS_OPEN_ERROR with zero frames.
		decoder.decode(openStream(f));
		
		
	}
	
	private InputStream openStream(String fileName) {
		InputStream is = null;
		if (fileName != null) {
			try {
				is = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				
			}
		} 
		return is;
	}
	
	
	public Bitmap getBitmap(int i){
		if (bitmaps.size() == 0 )
			collectFrames();
		
		// Throws IndexOutOfBoundsException for an index outside 0 to frame count minus 1.
		return bitmaps.get(i) ; 
		
	}
	public Point getGifSize() {
		return gifSize;
	}
	public int getAverageDelay(){
		// Meaningful only after collectFrames has summed the delays; with zero decoded frames the
		// integer division throws ArithmeticException.
		return totalDelay / getFrameCount() ;
	}
	public Point getVideoSize(){
		return videoSize;
	}
	
	/**
	 * Each call appends all frames and adds all delays again, so calling it directly more than
	 * once duplicates the list and inflates the average delay.
	 */
	public ArrayList<Bitmap> collectFrames(){
		int total = decoder.getFrameCount() ; 
		System.out.println("total bitmap" + total);
		gifSize.x = decoder.screenWidth;
		gifSize.y = decoder.screenHeight;

		Log.d("GifInterface" , "gifAnimationSize ->" + gifSize.toString());

		// Largest dimension
		boolean landscape = false;
		// A square GIF counts as portrait.
		if (gifSize.x > gifSize.y)
			landscape = true;

		float denom = (float) Math.max(gifSize.x, gifSize.y);
		float numerator = (float) Math.min(gifSize.x, gifSize.y);
		// Short side over long side, so the value lies in 0 to 1 whatever the orientation.
		float gifAnimationSizeRatio = numerator / denom;
		float difference1 = (float) Math.abs(1.0 - gifAnimationSizeRatio);
		float difference2 = (float) Math.abs(2.0 / 3 - gifAnimationSizeRatio);
		float difference3 = (float) Math.abs(3.0 / 4 - gifAnimationSizeRatio);
		// Example: a 320x240 GIF has ratio 0.75, giving differences 0.25, 0.083, 0 and 0.1875, so
		// the chain below reaches the 3:4 branch; comparisons are strict, so on a tie the earlier
		// format loses.
		float difference4 = (float) Math.abs(9.0 / 16 - gifAnimationSizeRatio);

		// Pick the format whose ratio is closest to the GIF's ratio
		if (difference1 < difference2) {
			if (difference1 < difference3) {
				if (difference1 < difference4) {
					// Square format
					videoSize = computeVideoSize(1, 1, landscape);
				} else {
					// Wide format - 16:9 (HD Video)
					videoSize = computeVideoSize(9, 16, landscape);
				}
			} else if (difference3 < difference4) {
				// TV format (4:3)
				videoSize = computeVideoSize(3, 4, landscape);
			} else {
				videoSize = computeVideoSize(9, 16, landscape);
			}
		} else if (difference2 < difference3) {
			if (difference2 < difference4) {
				// 3:2 format
				videoSize = computeVideoSize(2, 3, landscape);
			} else {
				videoSize = computeVideoSize(9, 16, landscape);
			}
		} else if (difference3 < difference4) {
			// TV format (4:3)
			videoSize = computeVideoSize(3, 4, landscape);
		} else {
			videoSize = computeVideoSize(9, 16, landscape);
		}

		Log.d("GifInterface" , "gifAnimationVideoSize ->" + videoSize.toString());
	
		// getFrame wraps its index by the frame count, but i stays below total here.
		for (int i = 0; i < total ; i++) {
			bitmaps.add(decoder.getFrame(i));
			totalDelay += decoder.getDelay(i); 
		}
	
		return bitmaps; 
	}
	
	
	
	
	/**
	 * Landscape passes dividend / denom, e.g. 16 / 9 ≈ 1.78 for the wide format, while portrait
	 * and square pass the inverse, 0.5625; FrameUtils turns that ratio into the preview height and
	 * width.
	 */
	private Point computeVideoSize(float denom, float dividend,
			boolean landscape) {
		float videoSizeRatio = dividend / denom;
		if (!landscape) {
			videoSizeRatio = denom / dividend;
		}

		Point videoSize = new Point();

		videoSize.y = FrameUtils.getPreviewHeight(context, videoSizeRatio);
		videoSize.x = FrameUtils.getPreviewWidth(context, videoSizeRatio);

		return videoSize;
	}
	
	/**
	 * The decoded frames, collected on the first call; collecting also sets the video size.
	 */
	public ArrayList<Bitmap> getGifData() {
		if (bitmaps.size() == 0)
			collectFrames();
		return bitmaps;
	}

	/**
	 * The frame the encoder starts from.
	 */
	public void setCurrentFrame(int frame) {
		currentFrame = frame;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	public int getDelay(int i ) {
		// Returns -1 for an index outside the decoded frames.
		return decoder.getDelay(i);	
		
	}
	public int getFrameCount(){
		
		return decoder.getFrameCount() ; 
	}
	

}
