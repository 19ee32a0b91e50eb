/*
 * Keeps a few app settings in memory: the play order, the last aspect ratio, the selected model
 * and explorer feed metadata. load fills every field from shared preferences, falling back to
 * defaults, and the setters only change the in-memory values. save writes all six fields back with
 * commit, so changes persist only after save is called. The KEY constants name the preference
 * entries.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotro.picplaypost.mediacache.CacheItem;

public class ApplicationCache {
	/**
	 * This name is not final, so any code can change which preferences file save writes to.
	 */
	public static String PREFS_NAME = "MEDIA_CACHE_PREFS";
	public static final String KEY_PLAY_SEQUENTIALLY = "KEY_IS_PLAY_SEQUENTIALLY";
	public static final String KEY_LAST_ASPECTRATIO_ID = "KEY_LAST_ASPECT_RATIO_ID";
	public static final String KEY_SELECTED_MODEL = "KEY_SELECTED_MODEL";
	public static final String KEY_EXPLORER_FEED_VERSION = "KEY_EXPLORER_FEED_VERSION";
	public static final String KEY_EXPLORER_FEED_COUNT = "KEY_EXPLORER_FEED_COUNT";
	public static final String KEY_EXPLORER_TIME_STAMP = "KEY_EXPLORER_TIME_STAMP";
	public static final String KEY_RATE_INITIATED = "KEY_RATE_INITIATED";
	public static final String KEY_SHARES_NO = "KEY_SHARES_NO";

	private boolean isPlaySequentially;
	private int lastAspectRatioId;
	private int selectedModel;
	private int explorerFeedVersion, explorerFeedCount;
	private long explorerTimeStamp;

	public ApplicationCache() {
	}

	/**
	 * Reads from CacheItem.prefsName while save writes to this class's PREFS_NAME, so values
	 * round-trip only if both names are equal. Defaults mark missing values as -1, except the
	 * aspect ratio id (0) and play sequentially (false).
	 */
	public void load(Context con) {
		SharedPreferences settings = con.getSharedPreferences(CacheItem.prefsName, Context.MODE_PRIVATE);

		isPlaySequentially = settings.getBoolean(KEY_PLAY_SEQUENTIALLY, false);
		lastAspectRatioId = settings.getInt(KEY_LAST_ASPECTRATIO_ID, 0);
		selectedModel = settings.getInt(KEY_SELECTED_MODEL, -1);
		explorerFeedCount = settings.getInt(KEY_EXPLORER_FEED_COUNT, -1);
		explorerFeedVersion = settings.getInt(KEY_EXPLORER_FEED_VERSION, -1);
		explorerTimeStamp = settings.getLong(KEY_EXPLORER_TIME_STAMP, -1);

	}

	/**
	 * Writes every field, so a save overwrites all six stored entries, including ones never loaded
	 * or set.
	 */
	private void savePrefs(SharedPreferences.Editor editor) {
		editor.putInt(KEY_LAST_ASPECTRATIO_ID, lastAspectRatioId);
		editor.putInt(KEY_SELECTED_MODEL, selectedModel);
		editor.putInt(KEY_EXPLORER_FEED_VERSION, explorerFeedVersion);
		editor.putInt(KEY_EXPLORER_FEED_COUNT, explorerFeedCount);
		editor.putLong(KEY_EXPLORER_TIME_STAMP, explorerTimeStamp);
		editor.putBoolean(KEY_PLAY_SEQUENTIALLY, isPlaySequentially);
	}

	public void save(Context con) {
		SharedPreferences settings = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		savePrefs(editor);
		// commit writes synchronously before returning.
		editor.commit();

	}

	public boolean isPlaySequentially() {
		return isPlaySequentially;
	}

	public void setPlaySequentially(boolean isSequentially) {
		this.isPlaySequentially = isSequentially;
	}

	public int getLastAspectRatioId() {
		return lastAspectRatioId;
	}

	public void setLastAspectRatioId(int lastAspectRatioId) {
		this.lastAspectRatioId = lastAspectRatioId;
	}

	/**
	 * -1 when not stored
	 */
	public int getSelectedModel() {
		return selectedModel;
	}

	public void setSelectedModel(int selectedModel) {
		this.selectedModel = selectedModel;
	}

	public void setExplorerFeedVersion(int explorerFeedVersion) {
		this.explorerFeedVersion = explorerFeedVersion;

	}

	public void setExplorerFeedCount(int count) {
		this.explorerFeedCount = count;
	}

	public void setKeyExplorerTimeStamp(long l) {
		this.explorerTimeStamp = l;

	}

	/**
	 * -1 when not stored.
	 */
	public int getExplorerFeedCount() {
		return this.explorerFeedCount;
	}

	/**
	 * -1 when not stored.
	 */
	public int getExplorerFeedVersion() {
		return this.explorerFeedVersion;

	}

	/**
	 * -1 when not stored.
	 */
	public long getExplorerTimeStamp() {
		return this.explorerTimeStamp;

	}

}
