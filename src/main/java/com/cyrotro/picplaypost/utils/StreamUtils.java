package com.cyrotro.picplaypost.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	/**
	 * Copies the contents of one file to another; false when the source is missing or the copy
	 * fails.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			if (src.exists())
			{
				InputStream in = new FileInputStream(src);
				if (!dst.exists()) {
					// Any exception, including a missing parent directory, is printed and gives
					// false.
					dst.createNewFile();
				}
				OutputStream out = new FileOutputStream(dst);
				// copyStream closes out itself, so the later out.close() is a second close on the
				// same stream.
				copyStream(in, out);

				in.close();
				out.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	   * Copies a stream in its entirety, then flushes and closes the output stream.
	   * The input stream is not closed.
	   * @see #copyStreamWithLimit(InputStream, OutputStream, long)
	   * @param in input stream to read from
	   * @param out output stream to write to
	   * @throws IOException if an error occurs
	   */
	  public static void copyStream(InputStream in, OutputStream out) throws IOException {
	    copyStreamWithLimit(in, out, -1L);
	  }
	
	  /**
	   * Copies a limited amount of bytes from a stream, then flushes and closes the output stream.
	   * The input stream is not closed.
	   * @param in input stream to read from
	   * @param out output stream to write to
	   * @param bytesToWrite how many bytes to take from the stream, 
	   * 		  NOTE: If a bytesToWrite of -1 is specified, all bytes will be written
	   * @throws IOException if an error occurs
	   */
	  public static void copyStreamWithLimit(InputStream in, OutputStream out, long bytesToWrite) throws IOException {
	    
		// A negative limit means copy to end of stream; zero or more takes the limited branch.
		if (bytesToWrite < 0) {
	    	byte[] buffer = new byte[8192];
	    	int bytes;
	    	while ( (bytes = in.read(buffer)) != -1 ) {
	    		out.write(buffer, 0, bytes);
	    	}
	    }
	    else {
		    byte[] buffer = new byte[8192];
		    int bytesRead;  
		    // The chunk size is fixed once: with a limit of 20000 every read asks for up to 8192
		    // bytes, and the last write is cut to the 3616 still owed.
		    int bytesToWriteThisStep = Math.min((int)bytesToWrite,buffer.length);
		   
			 while ((bytesRead = in.read(buffer,0,bytesToWriteThisStep)) != -1) {
				 // Once a read reaches the remaining count only that count is written, so extra
				 // bytes read past the limit are dropped.
				 if (bytesToWrite <= bytesRead) {
					 out.write(buffer, 0, (int)bytesToWrite);
					 break;
				 }
				 else {
					 out.write(buffer, 0, bytesRead);
					 bytesToWrite -= bytesRead;
				 }
			    }
	    }

	    // Flush and close output but not input!
	    out.flush();
	    out.close();
	  }
}
