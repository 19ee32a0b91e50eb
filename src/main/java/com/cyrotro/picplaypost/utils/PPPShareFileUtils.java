/*
 * Gives fixed and timestamped paths in a "PicPlayPost" folder at the top of external storage,
 * creating the folder when needed. A video export first calls prepareVideoTempPath, which clears
 * the old final file and returns the temp path to write. finalizeVideo then renames that temp file
 * to the final name.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PPPShareFileUtils {
	
	/**
	 * Returns the same path on every call.
	 */
	public static String getPhotoPath(Context context){
		
		String baseStorage = Environment.getExternalStorageDirectory().toString();

		File direct = new File(baseStorage + "/PicPlayPost");
		if (!direct.exists()) {
			direct.mkdirs();
		}
		String imgPath = direct.getAbsolutePath() + "/PicPlayPostPhoto.jpeg";
		
		return imgPath;
	}
	
	
	/**
	 * The old final video is deleted here, before the new one is written, and the temp path is
	 * returned; an existing temp file is left in place.
	 */
	public static String prepareVideoTempPath(){

		String baseStorage = Environment.getExternalStorageDirectory().toString();

		File direct = new File(baseStorage + "/PicPlayPost");
		if (!direct.exists()) {
			direct.mkdirs();
		}
		String videoPath = direct.getAbsolutePath() + "/PicPlayPostVideo.mp4";
		File videoTest = new File(videoPath);
		if( videoTest.exists() ){
			videoTest.delete();
		}
		videoPath = direct.getAbsolutePath() + "/PicPlayPostVideoTemp.mp4";
		
		return videoPath;
	}
	
	
	/**
	 * Returns the final path, or null when the folder or temp file is missing, the old final
	 * file cannot be deleted or the rename fails.
	 */
	public static String finalizeVideo(){
		
		String videoPath = null;

		String baseStorage = Environment.getExternalStorageDirectory().toString();

		File direct = new File(baseStorage + "/PicPlayPost");
		if (direct.exists()) {

			String videoPathTemp = direct.getAbsolutePath() + "/PicPlayPostVideoTemp.mp4";

			File videoTemp = new File(videoPathTemp);

			if( videoTemp.exists() ){
				videoPath = direct.getAbsolutePath() + "/PicPlayPostVideo.mp4";
				File nameTest = new File(videoPath);
				// Short-circuit order: the old file is deleted only if present, and the rename
				// runs only once that name is free.
				if( (!nameTest.exists() || nameTest.delete()) && videoTemp.renameTo( new File(videoPath) ) ){

					File videoNew = new File(videoPath);
					videoPath = videoNew.getAbsolutePath();
				} else {
					videoPath = null;
				}
			}
		}
		
		return videoPath;
	}
	
	/**
	 * Names carry the time to the second, so two calls within one second return the same path; the
	 * file itself is not created.
	 */
	public static String newVideoPath() {
		
		String baseStorage = Environment.getExternalStorageDirectory().toString();

		File direct = new File(baseStorage + "/PicPlayPost");
		if (!direct.exists()) {
			direct.mkdirs();
		}

		String videoPath;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		Date resultdate = new Date( System.currentTimeMillis() );
		videoPath = direct.getAbsolutePath() + "/PicPlayPost_"+sdf.format(resultdate)+".mp4";

		return videoPath;
		
	}
}
