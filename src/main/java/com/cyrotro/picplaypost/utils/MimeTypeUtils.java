/*
 * Inspects media and the device's codecs. getVideoMimeType opens a source with MediaExtractor and
 * reports its first video track's MIME type, which isVideo and isSupportedMimeType build on.
 * findCodecs lists decoder names for a MIME type in a set order that MediaCodecFinder then tries.
 * getPreferredCodecKey derives a key name from a type, and isAudioSupported checks the types of
 * the audio tracks.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class MimeTypeUtils {

	public MimeTypeUtils(){

	}

	/**
	 * Returns the first video track's MIME type, or null when there is none or when opening or
	 * reading the source throws.
	 */
	public static String getVideoMimeType(Context context, Uri uri){
		try {
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(context, uri, new HashMap<String, String>());
			for (int index = 0; index < extractor.getTrackCount(); index++) {
				MediaFormat format = extractor.getTrackFormat(index);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					return format.getString(MediaFormat.KEY_MIME);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * True when the Uri holds a video track.
	 */
	public static boolean isVideo(Context context, Uri uri){
		return getVideoMimeType(context, uri) != null;
	}

	/**
	 * True when the source's video track is of a type that a decoder of this device handles.
	 */
	public static boolean isSupportedMimeType(Context context, Uri uri) {
		String mime = getVideoMimeType(context, uri);
		// Uses the same list that MediaCodecFinder tries; the names are not started here, so true
		// does not show that any of them decodes.
		return mime != null && !findCodecs(mime, 0, false).isEmpty();
	}

	/**
	 * Only names containing "dec" whose supported type equals mime, ignoring case, qualify. Groups
	 * are appended in order: names with neither "sw" nor "google", then "google" names, then "sw"
	 * names. A fallbackType above 6 drops the first group, and with useFallback true that group is
	 * added only when the other two found nothing. A name holding both "google" and "sw" is listed
	 * twice.
	 */
	public static ArrayList<String> findCodecs(String mime, int fallbackType, boolean useFallback) {

		int numCodecs = MediaCodecList.getCodecCount();
		ArrayList<String> decoders = new ArrayList<String>();

		Log.d("Codec finder", "Device manufacturer " + Build.MANUFACTURER);

		//REGULAR CODECS
		if (!useFallback && fallbackType <= 6) {
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				String[] types = codecInfo.getSupportedTypes();

				Log.d("PPP - Codec Utils", "Full list codec name: " + codecInfo.getName());

				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(mime) &&
							codecInfo.getName().toLowerCase().contains("dec") &&
							!codecInfo.getName().toLowerCase().contains("sw") &&
							!codecInfo.getName().toLowerCase().contains("google")) {
						decoders.add(codecInfo.getName());
						Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
					}
				}
			}
		}

		//INCLUDE SW IF NECESSARY
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime) && codecInfo.getName().toLowerCase().contains("dec") && codecInfo.getName().toLowerCase().contains("google")) {
					Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
					decoders.add(codecInfo.getName());
				}
			}
		}

		//ADD UNKNOWN ANDROID CODECS
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime) && 
						codecInfo.getName().toLowerCase().contains("dec") &&
						codecInfo.getName().toLowerCase().contains("sw")) {
					Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
					decoders.add(codecInfo.getName());
				}
			}
		}

		//FALL BACK TO REGULAR CODECS IF NOTHING ELSE WAS FOUND
		if (useFallback && decoders.size() <= 0 && fallbackType <= 6) {
			for (int i = 0; i < numCodecs; i++) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				String[] types = codecInfo.getSupportedTypes();

				Log.d("PPP - Codec Utils", "Full list codec name: " + codecInfo.getName());

				for (int j = 0; j < types.length; j++) {
					if (types[j].equalsIgnoreCase(mime) &&
							codecInfo.getName().toLowerCase().contains("dec") &&
							!codecInfo.getName().toLowerCase().contains("sw") &&
							!codecInfo.getName().toLowerCase().contains("google")) {
						decoders.add(codecInfo.getName());
						Log.d("PPP - Codec Utils", "Trying name: " + codecInfo.getName());
					}
				}
			}
		}

		return decoders;
	}

	/**
	 * For example, "video/avc" becomes "key_prefered_codec_video_avc"; spaces are removed.
	 */
	public static String getPreferredCodecKey(String type){

		String id = type.replace("/","_");
		id = id.replace(" ","");
		id = "key_prefered_codec_"+id;

		return id;
	}

	/**
	 * Returns false as soon as an audio track is not AAC, AMR-NB or AMR-WB. Returns true when all
	 * audio tracks are of those types, when there is no audio track, or when any exception occurs.
	 */
	public static boolean isAudioSupported(Context context, Uri videoUri){
		try {
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(context, videoUri, new HashMap<String, String>());
			for (int index = 0; index < extractor.getTrackCount(); index++) {

				MediaFormat format = extractor.getTrackFormat(index);
				String mime = format.getString(MediaFormat.KEY_MIME);

				if (mime.startsWith("video/")) {

				}
				if (mime.startsWith("audio/")) {
					if(!mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && 
					   !mime.equals(MediaFormat.MIMETYPE_AUDIO_AMR_NB) && 
					   !mime.equals(MediaFormat.MIMETYPE_AUDIO_AMR_WB)){
						return false;
					}
				}
			}

		} catch (Exception e){
			e.printStackTrace();
        }
		
		return true;
	}
	
	
}
