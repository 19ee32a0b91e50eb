/*
 * Asks the system media scanner to index one file. scanPath records the path and opens a fresh
 * connection, onMediaScannerConnected scans that path with a MIME type taken from its extension,
 * and onScanCompleted disconnects. Only one path is pending at a time; calling scanPath again
 * first disconnects the previous connection and replaces the path.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private static String logTag = "MediaScanner";
	Context context;
	MediaScannerConnection connection;
	String pendingPath;
	
	public MediaScanner(Context context){
		this.context = context;
	}
	
	public void scanPath( String path ){
		pendingPath = path;
		if( connection != null ){
			connection.disconnect();
		}
		try {
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(logTag,"Scanning for gallery");
	}
	
	@Override
	public void onMediaScannerConnected() {
		try {
			connection.scanFile(pendingPath, getMimeType(pendingPath));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if( connection != null )
			connection.disconnect();
	}

	/**
	 * Looks up the type by file extension; for example, "clip.mp4" gives "video/mp4", and an
	 * extension the map does not know gives null.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}
}
