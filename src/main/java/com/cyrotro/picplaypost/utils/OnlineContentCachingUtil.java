/*
 * Manages cache folders for online content. The constructor builds one fixed directory path per
 * source under the given root, and saveFile writes a byte array into a directory. trimGiphyCache
 * keeps the giphy folder near 50 entries, while clearDirectory and hasFileContaining empty a
 * folder or search it by name. Errors in the file operations are caught and never rethrown.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;

public final class OnlineContentCachingUtil {

	private String weiboDir;
	private String youtubeDir;
	private String feedDir;
	private String giphyDir;
	private String instagramDir;

    /**
     * For example, root "/sdcard" and package "a.b" give "/sdcard/Android/data/a.b/giphy".
     */
    public OnlineContentCachingUtil(Context context, String cacheDir) {
        weiboDir = cacheDir + "/Android/data/" + context.getPackageName() + "/weibo";
        youtubeDir = cacheDir + "/Android/data/" + context.getPackageName() + "/youtubevideoinfo";
        feedDir = cacheDir + "/Android/data/" + context.getPackageName() + "/feed";
        giphyDir = cacheDir + "/Android/data/" + context.getPackageName() + "/giphy";
        instagramDir = cacheDir + "/Android/data/" + context.getPackageName() + "/instagram";
    }

    /**
     * Never absent, since string concatenation always yields a string.
     */
    public Optional<String> getYoutubeDir() {
        return Optional.fromNullable( youtubeDir );
    }

    public Optional<String> getGiphyDir() {
        return Optional.fromNullable( giphyDir );
    }

    /**
     * Overwrites any existing file of the same name. Empty or null data, a path that is not a
     * directory, or a failed write gives an absent result; a partly written file is deleted.
     */
    public Optional<File> saveFile(byte[] data, String fileName, String directory){

		File resultFile = null;
		
		FileOutputStream fos = null;
		try {
			int size = data.length;
			if( size < 1 ){
				return Optional.fromNullable( null );
			}
			
			File dir = new File(directory);
			if (!dir.exists()) {
				// The result of mkdirs is not checked; the isDirectory test below catches a failed
				// create.
				dir.mkdirs();
			}
			if (!dir.isDirectory()) {
				throw new Exception("Exception Not a directory.");
			}
			
			String path = directory + "/" + fileName;
			resultFile = new File(path);

			fos = new FileOutputStream(resultFile);
			fos.write(data, 0, size);
			// Closed inside the try so that a close failure also counts as a failed save; the
			// second close in finally then does nothing.
			fos.close();
		} catch (Exception e) {
			// fos is non-null only once the file has been opened, so a failure before that leaves
			// any existing file untouched.
			if (fos != null) resultFile.delete();
			resultFile = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		return Optional.fromNullable( resultFile );
	}

	/**
	 * Deletes one file per call, the least recently modified, and only above 50 entries, so 53
	 * files become 52. Ties keep the first file listed, and a missing folder does nothing.
	 */
	public void trimGiphyCache(){
        try {
            File folder = new File(giphyDir);
            if( !folder.exists() ){
                throw new Exception("Exception: Giphy direcotry.");
            }

            File[] files = folder.listFiles();
            if( files.length > 50 ){

                File oldestFile = null;
                for (File file : files) {
                    if( oldestFile != null && oldestFile.lastModified() > file.lastModified() ){
                        oldestFile = file;
                    } else if( oldestFile == null ) {
                        oldestFile = file;
                    }
                }

                if( oldestFile != null )
                    oldestFile.delete();
            }

        } catch (Exception e) {

        }
    }

	/**
	 * Deletes each direct child; a subfolder with contents is not removed, and a path that is not
	 * a folder does nothing.
	 */
	public void clearDirectory(String directory){
	    try {
            File folder = new File(directory);
            if( folder.isDirectory() ){
                for (File file : folder.listFiles()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Runs a case-sensitive substring test on file names; for example, "abc" matches "x_abc.gif".
     * Returns false when the path is not a folder.
     */
    public boolean hasFileContaining(String pattern, String directory){
        try {
            File folder = new File(directory);
            if( folder.isDirectory() ){
                for (File file : folder.listFiles()) {
                    if( file.getName().contains(pattern) ){
                        return true;
                    }
                }
            }

        } catch (Exception e) {

        }

        return false;
    }
}
