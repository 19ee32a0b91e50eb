/*
 * Holds the single background-song slot of the media cache: its file path, album-art path, volume,
 * trim range and song metadata, mirrored under fixed keys into the private SharedPreferences file
 * MEDIA_CACHE_PREFS. setSong replaces the slot, deleting the previous audio and image files when a
 * song was already present, then saves and decodes the album-art bytes into an in-memory
 * thumbnail. readPrefs restores the stored fields but not the thumbnail, so loadImage must run
 * afterwards to rebuild it from the image path. clear deletes both files, recycles the thumbnail
 * and saves the emptied state.
 */
package com.cyrotro.picplaypost.mediacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrotro.picplaypost.bo.SongInfo;

import java.io.File;

public class AudioCacheItem {
  /**
   * Same tag value as CacheItem uses, so log lines from both classes appear under one filter.
   */
  private static String logTag = "MediaCacheItem";
  /**
   * Same value as CacheItem.prefsName, so the audio keys live in the file that
   * MediaCache.loadFromPrefs opens; the keys carry no index, so each preferences file holds one
   * audio slot.
   */
  public static String prefsName = "MEDIA_CACHE_PREFS";
     
  private String audioPath;
  private String imagePath;
  private Bitmap thumbnail;
  private int volume;
  private boolean audioPresent;
  private boolean active;
  private String artist;
  private String title;
  private String album;
  private int trimStart;
  private int trimEnd;
  
  
  
  public String pathKey = "AUDIO_PATH";
  public String imagePathKey = "AUDIO_IMAGE_PATH";
  public String volumeKey = "AUDIO_VOLUME";
  public String audioPresentKey = "AUDIO_HAS_AUDIO";
  public String artistKey = "AUDIO_ARTIST";
  public String titleKey = "AUDIO_TITLE";
  public String albumKey = "AUDIO_ALBUM";
  public String trimStartKey = "AUDIO_TRIM_START";
  public String trimEndKey = "AUDIO_TRIM_END";
  public String activeKey = "AUDIO_IS_ACTIVE";

  
  /**
   * Missing keys give empty strings, no audio, inactive, volume 100 and a trim range of 0 to 0;
   * the thumbnail is left as it was.
   */
  public void readPrefs(SharedPreferences prefs) {
    audioPath = prefs.getString(pathKey, "");
    imagePath = prefs.getString(imagePathKey, "");
    audioPresent = prefs.getBoolean(audioPresentKey, false);
    active = prefs.getBoolean(activeKey, false);
    volume = prefs.getInt(volumeKey, 100);
    artist = prefs.getString(artistKey, "");
    album = prefs.getString(albumKey, "");
    title = prefs.getString(titleKey, "");
    trimStart = prefs.getInt(trimStartKey, 0);
    trimEnd = prefs.getInt(trimEndKey, 0);
  }
  
  /**
   * Only stages the values on the editor; the caller must commit or apply them, and the thumbnail
   * is never persisted.
   */
  public void writePrefs(SharedPreferences.Editor editor) {
    editor.putString(pathKey, audioPath);
    editor.putString(imagePathKey, imagePath);
    editor.putInt(volumeKey, volume);
    editor.putBoolean(audioPresentKey, audioPresent);
    editor.putBoolean(activeKey, active);
    editor.putString(artistKey, artist);
    editor.putString(albumKey, album);
    editor.putString(titleKey, title);
    editor.putInt(trimStartKey, trimStart);
    editor.putInt(trimEndKey, trimEnd);
  }
  
  public void save(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName,
        Context.MODE_PRIVATE).edit();
    this.writePrefs(editor);
    // commit writes synchronously, so the values are stored by the time save returns.
    editor.commit();
  }
  
  public void setSong(Context context, SongInfo song) {
    // Old files are removed only when a song was already present; paths left in an empty slot are
    // not deleted.
    if (audioPresent) {
      if (this.audioPath != null && this.audioPath.length() > 0)
        deleteFile(audioPath);
      if (this.imagePath != null && this.imagePath.length() > 0)
        deleteFile(imagePath);
    }
    
    audioPresent = true;
    this.audioPath = song.getFilePath();
    // The image path is the song's album art path, and title and artist are assigned from
    // each other's getters; getTitle() returns the song's artist.
    this.imagePath = song.getAlbumArtPath();
    this.album = song.getAlbum();
    this.title = song.getArtist();
    this.artist = song.getTitle();
    this.trimStart = song.getTrimStart();
    this.trimEnd = song.getTrimEnd();
    // Every new song starts at volume 100, discarding the previous song's setting.
    volume = 100;
    // State is saved before the thumbnail is decoded, so a decode failure does not prevent
    // persistence.
    save(context);
    try {
      // Missing or zero-length art bytes leave thumbnail null, so hasBitmap then returns false.
      if (song.getAlbumArt() != null && song.getAlbumArt().length > 0)
        thumbnail = BitmapFactory.decodeByteArray(song.getAlbumArt(), 0, song
            .getAlbumArt().length);
      else
        thumbnail = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
        
  }
  
  /**
   * With an empty image path the current thumbnail is kept unchanged; decodeFile returns null for
   * an unreadable file, which clears it.
   */
  public void loadImage() {
    try {
      if (this.imagePath != null && this.imagePath.length() > 0)
        thumbnail = BitmapFactory.decodeFile(imagePath);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Title, trim range and active flag keep their current values and are saved as they are.
   */
  public void clear(Context context) {
    deleteFile(this.audioPath);
    deleteFile(this.imagePath);
    if (thumbnail != null && !thumbnail.isRecycled()) {
      thumbnail.recycle();
      thumbnail = null;
    }
    audioPresent = false;
    audioPath = "";
    imagePath = "";
    volume = 100;
    artist = "";
    album = "";
    thumbnail = null;
    save(context);
  }
  
  /**
   * Null or empty paths are skipped; any exception is printed and swallowed, and the debug line is
   * logged for every non-empty path whether or not a file existed.
   */
  private void deleteFile(String path) {
    try {
      String filePath = path;
      if (filePath != null && filePath.length() != 0) {
        File mediaFile = new File(filePath);
        if(mediaFile.exists())
          if(mediaFile.delete())
            ;
        
        Log.d(logTag, "Media audio cache file deleted: " + filePath);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public Bitmap getBitmap() {
    return thumbnail;
  }
  
  public boolean hasBitmap() {
    return thumbnail != null;
  }
  
  
  public String getAudioPath() {
    return audioPath;
  }
  
  public boolean hasAudio() {
    return audioPresent;
  }

  public int getVolume() {
    return volume;
  }

  public void setVolume(int volume) {
    this.volume = volume;
  }


  public String getArtist() {
    return artist;
  }

  public String getTitle() {
    return title;
  }

  public String getAlbum() {
    return album;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public int getTrimStart() {
    return trimStart;
  }


  public int getTrimEnd() {
    return trimEnd;
  }
  
  /**
   * Computed in int and widened to long; for example a trim range of 5000 to 20000 gives 15000,
   * and the stored defaults of 0 and 0 give 0.
   */
  public long getDuration() {
    return this.getTrimEnd() - this.getTrimStart();
  }
  
}
