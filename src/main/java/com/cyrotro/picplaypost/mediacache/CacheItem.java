/*
 * Represents one numbered slot of the media cache holding a photo, video or live video, stored in
 * the shared MEDIA_CACHE_PREFS file under keys that end in the slot index. setImage, setVideo and
 * setLiveVideo first call loadMedia to decode a frame from the new file; only when that succeeds
 * do they delete the previous file, record the new path and metadata and save, otherwise the new
 * file is deleted. loadMedia and loadFromCache build a scaled working bitmap, a thumbnail and
 * thumbnail-sized bounds, recording the source size and scale. Flip and rotation state lives only
 * in memory.
 */
package com.cyrotro.picplaypost.mediacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

public class CacheItem {
  private static String logTag = "MediaCacheItem";
  
  /**
   * Fixed at construction and appended to every preference key, so two items with the same index
   * would overwrite each other's stored values.
   */
  private int index;
  private String path;
  // 0 = none, 1 = photo, 2 = video, 3 = live video
  private int mediaType;
  private boolean mediaPresent;
  private int order;
  /**
   * Position this item takes in MediaCache's list after reindexing; defaults to index when nothing
   * is stored.
   */
  private int placeholderIndex;
  
  private boolean flippedHorizontal;
  private boolean flippedVertical;
  private float rotation; // Degrees
  /**
   * Replaced with a rectangle the size of the thumbnail after every successful load.
   */
  private Rect bounds;
  
  //Current working bitmap
  public Bitmap bitmap;
  //Thumbnail view for video and image
  private Bitmap thumbnail;
  
  /**
   * Working bitmap width divided by source width; for example a 4000-pixel-wide source scaled to
   * 1000 gives 0.25.
   */
  private float bitmapScale;
  
  // These values are set when image is loaded, or read from image, 
  // does not include transforms
  private int width;
  private int height;
  
  
  public static String prefsName = "MEDIA_CACHE_PREFS";
  
  /**
   * Read from the file's metadata on each load and never persisted, unlike durationMs.
   */
  private long videoDuration;
  
  //Values related to video
  private long trimStartMs;
  private long trimEndMs;
  private long durationMs;
  private String codec;
  private int videoRotation;
  
  //Audio values
  private int volume;
	
  //Standard thumbnail size
  private static final int thumbnailSize = (int) (150 * Resources.getSystem().getDisplayMetrics().density);
  
  public CacheItem(int index) {
	  this.index = index;
  }
  
  
	public void readPrefs(SharedPreferences prefs) {
		// -1 marks a missing key, and the item then falls back to its own index, so without stored
		// data slot i maps to placeholder i.
		placeholderIndex = prefs.getInt("MEDIA_PLACEHOLDER_INDEX" + index, -1);
		if (placeholderIndex == -1)
			placeholderIndex = index;
		
		// Key strings must match writePrefs exactly; MEDIA_PATH_ carries a trailing underscore
		// that the other keys lack.
		path = prefs.getString("MEDIA_PATH_" + index, "");
		mediaType = prefs.getInt("MEDIA_CURRENT_MEDIA" + index, 0);
		mediaPresent = prefs.getBoolean("MEDIA_HAS_MEDIA" + index, false);
		
		order = prefs.getInt("MEDIA_ORDER" + index, 0);
		// A missing volume reads as 0 here.
		volume = prefs.getInt("MEDIA_VOLUME" + index, 0);
		
		//Video
		trimStartMs = prefs.getLong("VIDEO_START_MS" + index, 0);
		trimEndMs = prefs.getLong("VIDEO_END_MS" + index, 0);
		codec = prefs.getString("VIDEO_CODEC" + index, "");
		durationMs = prefs.getLong("VIDEO_DURATION" + index, 0);
		videoRotation = prefs.getInt("MEDIA_VIDEO_ROTATION" + index, 0);
	}
			

	/**
	 * Stages the persisted fields only; the caller commits, and size, scale, bitmaps, flips and
	 * rotation are not written.
	 */
	public void writePrefs(SharedPreferences.Editor editor) {
		
		editor.putInt("MEDIA_PLACEHOLDER_INDEX" + index, placeholderIndex);
		editor.putString("MEDIA_PATH_" + index, path);
		editor.putBoolean("MEDIA_HAS_MEDIA" + index, mediaPresent);
		editor.putInt("MEDIA_CURRENT_MEDIA" + index, mediaType);
		editor.putInt("MEDIA_ORDER" + index, order);
		editor.putInt("MEDIA_VOLUME" + index, volume);
		
		//Video
		editor.putLong("VIDEO_START_MS" + index, trimStartMs);
		editor.putLong("VIDEO_END_MS" + index, trimEndMs);
		editor.putLong("VIDEO_DURATION" + index, durationMs);
		editor.putString("VIDEO_CODEC" + index, codec);
		editor.putInt("MEDIA_VIDEO_ROTATION" + index, videoRotation);
	}
	
	public void save(Context context) {
		//Save prefs
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE).edit();
		writePrefs(editor);
		editor.commit();
	}

  public boolean setVideo(Context context, ImportVideoInfo importInfo, String newPath ) {
    
    boolean success = true;
    // Decoding a frame first proves the new file usable before the old media is discarded.
    if (loadMedia(context, newPath, true) == false) {
      //Stop here if we could not load a bitmap 
      deleteFile(newPath);
      success = false;
    } else {
      // The old file is removed only after the new one loaded, so a failed import leaves the
      // previous media in place.
      deleteFile(getPath());
      
      mediaType = 2; // video
      path = newPath;
      trimStartMs = importInfo.getTrimStartMs();
      trimEndMs = importInfo.getTrimEndMs();
      codec = importInfo.getBestCodec();
      durationMs = importInfo.getDurationMs();
      videoRotation = importInfo.getRotation();
      
      mediaPresent = true;
      // Volume resets to 100 for each newly set video.
      volume = 100;
      
      save(context);
    }
      
    return success;
  }
  
  /**
   * Same sequence as setVideo, differing only in recording media type 3.
   */
  public boolean setLiveVideo(Context context, ImportVideoInfo importInfo, String newPath ) {
    
    boolean success = true;
    if (loadMedia(context, newPath, true) == false) {
      //Stop here if we could not load a bitmap 
      deleteFile(newPath);
      success = false;
    } else {
      deleteFile(getPath());
      
      mediaType = 3; // live video
      path = newPath;
      trimStartMs = importInfo.getTrimStartMs();
      trimEndMs = importInfo.getTrimEndMs();
      codec = importInfo.getBestCodec();
      durationMs = importInfo.getDurationMs();
      videoRotation = importInfo.getRotation();
      
      mediaPresent = true;
      volume = 100;
      
      save(context);
    }
      
    return success;
  }
  

	/**
	 * Video fields are zeroed for a photo; volume is left unchanged.
	 */
	public boolean setImage(Context context, String newPath) {
	  
	  boolean success = true;
	  if (loadMedia(context, newPath, false) == false) {
	    //Stop here if we could not load a bitmap 
	    deleteFile(newPath);
	    success = false;
	  } else {
	    //Now we can just change path to point to the new file
      deleteFile(getPath());
	    
      mediaType = 1; // photo
      path = newPath;
      trimStartMs = 0;
      trimEndMs = 0;
      codec = "";
      durationMs = 0;
      videoRotation = 0;
      mediaPresent = true;
              
      save(context);
	  }
	  
	  return success;
	}
	
	/**
	 * Returns false when decoding throws, yields no bitmap, or scaling or thumbnail creation
	 * fails; only when both scaled bitmap and thumbnail exist are the old ones recycled and
	 * replaced. Path and media type are left to the calling setter.
	 */
	public boolean loadMedia(Context context, String newPath, boolean isVideo) {
    
    //Load a bitmap
    Bitmap newMediaBitmap;
    
    long before = System.currentTimeMillis();
    if (isVideo) {
      
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      
      try {
        retriever.setDataSource(newPath);
        // NEXT_SYNC asks for the first sync frame at or after time 0; if that yields nothing, the
        // closest sync frame is tried.
        newMediaBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        if (newMediaBitmap == null)
          newMediaBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        // A missing duration entry makes parseLong throw, which the catch below turns into a false
        // result.
        videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        
        
      } catch (Exception e) {
        Log.d(logTag, "Error retreiveing frame from video: " + newPath);
        e.printStackTrace();
        return false;
      } finally {
        try {
          // The catch is needed because release is declared to throw IOException.
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
        try {
          newMediaBitmap = BitmapFactory.decodeFile(newPath);
        }
        catch (Exception e) {
          e.printStackTrace();
          return false;
        }
        
        
      }
    
    if (newMediaBitmap == null) Log.e(logTag, (isVideo ? "Video" : "Image") + " NULL");
    else Log.d(logTag, (isVideo ? "Video" : "Image") + " loaded in " + 
        (System.currentTimeMillis() - before) + " ms");

    //Now, clear out the old bitmaps if they exist
    before = System.currentTimeMillis();
    if (newMediaBitmap != null) {
      // Width and height record the unscaled source size, before scaling.
      height = newMediaBitmap.getHeight();
      width = newMediaBitmap.getWidth();
      
      //Get scaled copy and then recycle source
      Bitmap scaledBitmap = BitmapUtils.scaleBitmap(newMediaBitmap, 1f);
      
      // The source is recycled only when both dimensions changed, so a same-size result is never
      // destroyed along with it.
      if (scaledBitmap.getWidth() != newMediaBitmap.getWidth() && scaledBitmap.getHeight() != newMediaBitmap.getHeight() &&
          newMediaBitmap.isRecycled() == false) {
        //We have a scaled copy, so recycle the original
        newMediaBitmap.recycle();            
      }
      
      Bitmap scaledThumbnail = null;
      if (scaledBitmap != null)
        scaledThumbnail = BitmapUtils.createThumbnail(scaledBitmap, thumbnailSize);
     
      if (scaledBitmap == null || scaledThumbnail == null) {
        Log.d(logTag, (isVideo ? "Video" : "Image") + " loaded in " + 
            (System.currentTimeMillis() - before) + " ms");
        return false;
      }
      
      //Recycle old bitmaps
      
      //Recycle old full bitmap
      if (bitmap != null) {
        if (bitmap.isRecycled() == false) {
          bitmap.recycle();
        }
      }      
  
      bitmap = scaledBitmap;
      // Uses the unscaled width stored above as the divisor.
      bitmapScale = (float)bitmap.getWidth() / (float)width;
      
      if (thumbnail != null) {
        if (thumbnail.isRecycled() == false) {
           thumbnail.recycle();
        }
      }          
     thumbnail = scaledThumbnail;
     // Bounds start at the origin with the thumbnail's dimensions.
     setBounds(new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight())); 
        
      return true;
    } 
    
    Log.d(logTag, (isVideo ? "Video" : "Image") + " loaded in " + 
        (System.currentTimeMillis() - before) + " ms");
    return false;
  }
	
	/**
	 * Current bitmaps are recycled first, so after any failure bitmap and thumbnail are null; the
	 * result is true only when a thumbnail was created.
	 */
	public boolean loadFromCache(Context context) {
	  
	  //Release old bitmaps if they exist
	  recycleBitmaps();
	  
	  Bitmap tempBitmap;
	  Bitmap scaledBitmap;
	  
	  try {
	    // Types 2 and 3 both read a frame with MediaMetadataRetriever.
	    if (mediaType == 3 || mediaType == 2) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        retriever.setDataSource(this.getPath());

        tempBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
        videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        retriever.release();
      }
      else {
        // An empty path, as left by clear, yields no bitmap and a false result, which
        // MediaCache.reloadItems answers by clearing the slot.
        if (getPath() == null || getPath().equals("")) tempBitmap = null;
        else
          tempBitmap = BitmapFactory.decodeFile(getPath());
      }
	    
	    if (tempBitmap != null) {
        height = tempBitmap.getHeight();
        width = tempBitmap.getWidth();
        scaledBitmap = BitmapUtils.scaleBitmap(tempBitmap, 1f);
        if (scaledBitmap != null) {
  	      bitmap = scaledBitmap;
  	      bitmapScale = (float)scaledBitmap.getWidth() / (float)width;
          // Same recycling rule as in loadMedia: the source is recycled only when both dimensions
          // differ from the scaled copy.
          if (tempBitmap.isRecycled() == false && tempBitmap.getWidth() != scaledBitmap.getWidth() && tempBitmap.getHeight() != scaledBitmap.getHeight())
            tempBitmap.recycle();
  	      
  	      Bitmap scaledThumbnail = BitmapUtils.createThumbnail(bitmap, thumbnailSize);
  	      if (scaledThumbnail != null) {
  	        thumbnail = scaledThumbnail;
            setBounds(new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()));
  	        return true;
  	      }
  	    }
	    }
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(logTag, "Error loading cache item: " + getPath());
    }
	  return false;
	}
	
	/**
	 * Returns the unscaled frame or image without touching any field, so the caller owns the
	 * bitmap; retriever exceptions propagate to the caller.
	 */
	public Bitmap loadBitmap() throws IOException {
    
    Bitmap tempBitmap;
    
    if (mediaType == 3 || mediaType == 2) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      retriever.setDataSource(this.getPath());

      tempBitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
      retriever.release();
    }
    else {
      if (getPath() == null || getPath().equals("")) tempBitmap = null;
      else
        tempBitmap = BitmapFactory.decodeFile(getPath());
    }

    return tempBitmap;
    
	}
	
	/**
	 * Trim values, codec, volume, order and placeholder index remain stored; only presence, path
	 * and type are reset.
	 */
	public  void clear(Context context) {

	  //Delete actual files
	  deleteFile(getPath());
    
	  recycleBitmaps();
	  
	  mediaPresent = false;
	  this.path = "";
	  this.mediaType = 0; // none
	 
    //Save prefs
    save(context);
	}
	
	/**
	 * Fields are set to null after recycling, so getBitmap and getThumbnail then return null.
	 */
	private void recycleBitmaps() {
    if (bitmap != null) { 
      if(bitmap.isRecycled() == false) {
        bitmap.recycle();
      }
      bitmap = null;
    }
    
    if (thumbnail != null) {
      if (thumbnail.isRecycled() == false)
        thumbnail.recycle();
      thumbnail = null;
    }
	}
	
  /**
   * No null or empty check here: new File(null) throws NullPointerException, which is caught; the
   * debug line is logged even when no file existed.
   */
  private void deleteFile(String path) {
    try {
      File mediaFile = new File(path);
      if(mediaFile.exists())
        if(mediaFile.delete())
          ;
      
      Log.d(logTag, "Media cache file deleted: " + path);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Always resets rotation and both flip flags; with saveCopy and a flip set, the bitmap is first
   * replaced by BitmapUtils.flipBitmap's result.
   */
  public void applyTransforms(boolean saveCopy) {
    if (bitmap != null) {
      if (saveCopy == true && (flippedHorizontal || flippedVertical)) {
        bitmap = BitmapUtils.flipBitmap(bitmap, flippedHorizontal, flippedVertical);
      }
    }
    
    rotation = 0f;
    flippedHorizontal = false;
    flippedVertical = false;
  }
  
  /**
   * Toggles the flag and flips the bitmap immediately, so the flag tracks whether the current
   * bitmap is mirrored relative to its source.
   */
  public void flipHorizontal() {
    flippedHorizontal = !flippedHorizontal;
    bitmap = BitmapUtils.flipBitmap(bitmap, true, false);
       
  }
  
  public void flipVertical() {
    flippedVertical = !flippedVertical;
    
    bitmap = BitmapUtils.flipBitmap(bitmap, false, true);
  }
  
  /**
   * Called by MediaCache.reloadRecycled after a bitmap has been reloaded from its file.
   */
  public void applyFlips() {
    if (flippedHorizontal || flippedVertical) {
      BitmapUtils.flipBitmap(bitmap, flippedHorizontal, flippedVertical);
    }
  }
  

  /**
   * Java's remainder keeps the sign: 270 plus 180 gives 450 and wraps to 90, while 0 plus -90
   * stays -90.
   */
  public void addRotation(float rotationDegrees) {
    
    if (rotationDegrees != 0) {
      rotation += rotationDegrees;
      rotation %= 360;
    }
  }
  
  public int getPlaceholderIndex() {
    return placeholderIndex;
  }


  public void setPlaceholderIndex(int index) {
    this.placeholderIndex = index;
  }


  public boolean isFlippedHorizontal() {
    return flippedHorizontal;
  }


  public boolean isFlippedVertical() {
    return flippedVertical;
  }


  public float getRotation() {
    return rotation;
  }

  public Bitmap getThumbnail() {
    return thumbnail;
  }


  public Rect getBounds() {
    return bounds;
  }


  public void setBounds(Rect bounds) {
    this.bounds = bounds;
  }


  public int getIndex() {
    return index;
  }
  
  public String getPath() {
    return path;
  }

  /**
   * Live videos count as videos too.
   */
  public boolean isVideo() {
    return mediaType == 2 || mediaType == 3;
  }


  public boolean isLiveVideo() {
    return mediaType == 3;
  }
  

  public boolean hasMedia() {
    return mediaPresent;
  }
  


  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getVolume() {
    return volume;
  }

  public void setVolume(int newVolume) {
    volume = newVolume;
  }


  public int getOrder() {
    return order;
  }


  public void setOrder(int order) {
    this.order = order;
  }

  public String getCodec() {
    return codec;
  }


  public int getWidth() {
    return width;
  }


  public int getHeight() {
    return height;
  }


  public float getBitmapScale() {
    return bitmapScale;
  }
  
  public long getVideoDuration() {
    return videoDuration;
  }
}
