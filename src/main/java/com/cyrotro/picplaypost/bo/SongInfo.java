/*
 * A plain holder for the details of a chosen song (title, artist, album, file path, content Uri
 * and album art), along with a trim start and trim end. No validation or copying happens: each
 * setter stores its argument as given.
 */
package com.cyrotro.picplaypost.bo;

import android.net.Uri;

public class SongInfo {
	private String title;
	private String artist;
	private int duration;
	private String filePath;
	/**
	 * The array itself is stored and returned, so changes a caller makes to it show up here too.
	 */
	private byte[] albumArt;
	private String album;
	private String albumArtPath;
	private Uri uri;
	/**
	 * Trim start and trim end default to 0 and are never checked against duration or against each
	 * other.
	 */
	private int trimStart;
	private int trimEnd;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public byte[] getAlbumArt() {
		return albumArt;
	}
	public void setAlbumArt(byte[] albumArt) {
		this.albumArt = albumArt;
	}
	
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public int getTrimStart() {
		return trimStart;
	}
	public void setTrimStart(int trimStart) {
		this.trimStart = trimStart;
	}
	public int getTrimEnd() {
		return trimEnd;
	}
	public void setTrimEnd(int trimEnd) {
		this.trimEnd = trimEnd;
	}
	public String getAlbumArtPath() {
		return albumArtPath;
	}
	public void setAlbumArtPath(String albumArtPath) {
		this.albumArtPath = albumArtPath;
	}
	public Uri getUri() {
		return uri;
	}
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	
}
