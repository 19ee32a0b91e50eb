/*
 * Owns six CacheItem slots and one AudioCacheItem, all persisted in the MEDIA_CACHE_PREFS file.
 * loadFromPrefs restores the stored fields, then reorders the list so position i holds the item
 * whose placeholder index is i; reloadItems then rebuilds bitmaps from the restored paths and
 * types, clearing any slot whose media cannot be loaded, so it must come after loadFromPrefs.
 */
package com.cyrotro.picplaypost.mediacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrotro.picplaypost.bo.SongInfo;

import java.util.ArrayList;

public class MediaCache {
  /**
   * Slot indexes 0 to 5 serve both as preference key suffixes and as placeholder positions.
   */
  private static int cacheSize = 6;
  private boolean dirty;

  private ArrayList<CacheItem> items;
  private AudioCacheItem audioItem;
  
  
  public MediaCache() {
    
    dirty = false;
    
    items = new ArrayList<CacheItem>();
    
    for (int i = 0; i < cacheSize; i++) {
      items.add(new CacheItem(i));
    }
    
    audioItem = new AudioCacheItem();
  }
  
  public void loadFromPrefs(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(CacheItem.prefsName, Context.MODE_PRIVATE);
    
    for (CacheItem item : items) {
      item.readPrefs(prefs);
    }
    
    //reindex, then read audio prefs
    reindexItems();
    
    audioItem.readPrefs(prefs);
    
  }
  
  /**
   * A position with no matching placeholder index holds null, and if two items share an index the
   * first match fills both positions while another item drops out of the list.
   */
  public void reindexItems() {
    
     //Put items in the correct list order
    ArrayList<CacheItem> newItems = new ArrayList<CacheItem>();
    
    for (CacheItem item : items) {
      Log.d("PPP", "CACHE_ITEM " + item.getIndex() + " phIndex = " + item.getPlaceholderIndex());
    }
    
    
    for (int i = 0; i < cacheSize; i++) {
      newItems.add(findItemByPlaceholder(i));
    }
    
    items = new ArrayList<CacheItem>(newItems);
  }
  
  public CacheItem findItemByPlaceholder(int placeholderIndex) {
    
    for (CacheItem item : items) {
      if (item.getPlaceholderIndex() == placeholderIndex)
        return item;
    }
    
    return null;
  }
  
  /**
   * Marks the cache dirty after every reload, whether or not any item failed.
   */
  public void reloadItems(Context context) {
    for (CacheItem cacheItem : items) {
      if (!cacheItem.loadFromCache(context)) {
        cacheItem.clear(context);
      }
    }

    audioItem.loadImage();
    setDirty(true);
  }

  /**
   * Writes only the media slots; the audio item persists through its own save.
   */
  public void saveToPrefs(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(CacheItem.prefsName, Context.MODE_PRIVATE).edit();
    
    for (CacheItem item : items) {
      item.writePrefs(editor);
    }
    
    editor.commit();
  }

  public void setSong(Context context, SongInfo song) {
    audioItem.setSong(context, song);  
  }

  //Reloads any bitmaps that are missing or have been recycled
  public void reloadRecycled(Context context) {
    // Only slots holding media are checked, and a failed reload here leaves the slot as it is
    // rather than clearing it.
    for(CacheItem item: items) {
      if (item.hasMedia()) {
        if (item.getBitmap() == null || item.getBitmap().isRecycled()) {
          item.loadFromCache(context);
          item.applyFlips();
        }
      }
    }
  }
  
	public void clearItems(Context context) {
	  for (CacheItem item: this.getItems())
	  {
	    item.clear(context);
	  }
	}


  public boolean isDirty() {
    return dirty;
  }


  /**
   * Private, and only reloadItems calls it, so the flag only ever becomes true.
   */
  private void setDirty(boolean dirty) {
    this.dirty = dirty;
  }


  public ArrayList<CacheItem> getItems() {
    return items;
  }


  public AudioCacheItem getAudioItem() {
    return audioItem;
  }
  
  public boolean hasAudio() {
    return audioItem != null && audioItem.hasAudio();
  }
}
