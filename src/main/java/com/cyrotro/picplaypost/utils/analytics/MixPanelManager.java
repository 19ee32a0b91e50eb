/*
 * Builds analytics event properties from the app's current collage state and sends them as named
 * events through one shared MixpanelAPI client. getInstance must run before any other call,
 * because it creates the static client that track and flush use. Most track methods cast the
 * context's application context to ApplicationState, read the frame instance, media cache or
 * current song, fill a HashMap and hand it to track, which turns it into a JSONObject. Two
 * counters kept in default SharedPreferences, for shares and for started projects, rise by one on
 * each such event and are sent with it.
 */
package com.cyrotro.picplaypost.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.mediacache.AudioCacheItem;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MixPanelManager {

	/**
	 * Set only the first time getInstance creates the instance, and null until then; track and
	 * flush dereference it without a check.
	 */
	private static MixpanelAPI mixpanel;
	private static MixPanelManager instance;

	public static MixPanelManager getInstance(Context context){
		if(instance == null){
			instance = new MixPanelManager();
			// The application context is passed, not the given one, so the client held in this
			// static field does not refer to a shorter-lived context.
			mixpanel = MixpanelAPI.getInstance(context.getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
		}
		return instance;
	}

	/**
	 * Each call bumps the stored share counter, so building these properties without sending them
	 * still raises the count.
	 */
	public Map<String, Object> buildShareProperties(Context context, String projectName){

		ApplicationState state = (ApplicationState) context.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		//bump up share counter
		int shareCount = preferences.getInt("share_counter", 0);
		shareCount +=1;
		// commit writes synchronously, and the incremented value is sent as Shared Count.
		preferences.edit().putInt("share_counter", shareCount).commit();

		Map<String, Object> params = new HashMap<String, Object>();

		// Only placeholders with media ready are counted. GIF is checked first, so media that is a
		// GIF counts once as a GIF even if it also reports as video.
		int photoCount = 0, videoCount = 0, gifCount = 0;
		boolean hasSong = false;
		for(PPPPlaceholderInstance placeholder : state.getFrameInstance().getPlaceholderList()){
			if(placeholder.isMediaReady()){
				if(placeholder.getMedia().isGif()) gifCount++;
				else if(placeholder.getMedia().isVideo()) videoCount++;
				else photoCount++;
			}
		}

		// song stays null unless audio is cached, and hasSong is set only for an active item; the
		// song fields below are read only when hasSong is true.
		AudioCacheItem song = null;
		if(state.getMediaCache().hasAudio()){
			song = state.getMediaCache().getAudioItem();
			if(song.isActive()){
				hasSong = true;
			}
		}

		//duration
		int duration = state.getFrameInstance().hasVideo() ? (int) RenderingInfoFactory.getTotalDuration(context, state.getFrameInstance()) / 1000 : 0;
		// When the frame instance check fails but a song is set, the song's trimmed span is used
		// instead, e.g. trim end 95000 and trim start 30000 gives 65.
		if(!state.getFrameInstance().hasVideo() && state.getMediaCache().hasAudio() && state.getMediaCache().getAudioItem().isActive()){
			duration = (state.getMediaCache().getAudioItem().getTrimEnd() - state.getMediaCache().getAudioItem().getTrimStart()) / 1000;
		}

		// The same index selects the frame and its entry in frameIds, so frameIds needs an entry
		// for every frame index or the Frame ID lookup throws.
		final int frameIndex = state.getCurrentFrameIndex();
		PPPFrame selectedFrame = state.getFrames().get(frameIndex);

		params.put("Destination", projectName.toUpperCase());
		// Any video gives VIDEO, otherwise an active song gives PHOTOMUSIC, otherwise PHOTO. GIFs
		// are not counted as video here, so GIFs alone with no song give PHOTO.
		params.put("Collage Type", videoCount > 0 ? "VIDEO" : (hasSong ? "PHOTOMUSIC" : "PHOTO" ));
		params.put("Ratio", state.getCurrentAspectRatio().getLabel());
		params.put("Photo Count", photoCount);
		params.put("Video Count", videoCount);
		params.put("GIF Count", gifCount);

		if(hasSong){
			// A null, empty or whitespace-only value falls back to Unknown.
			params.put("Song Title", (song.getTitle() != null && !song.getTitle().trim().equals("")) ? song.getTitle() : "Unknown");
			params.put("Album", (song.getAlbum() != null && !song.getAlbum().trim().equals("")) ? song.getAlbum(): "Unknown");
			params.put("Artist", (song.getArtist() != null && !song.getArtist().trim().equals("")) ? song.getArtist(): "Unknown");

		}else{
			params.put("Song Title", "No Song Added");
			params.put("Album", "No Song Added");
			params.put("Artist", "No Song Added");
		}

		// Read in the device's default time zone; DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday,
		// and HOUR_OF_DAY runs 0 to 23.
		GregorianCalendar cal = new GregorianCalendar();
		int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
		int timeHour = cal.get(GregorianCalendar.HOUR_OF_DAY);

		params.put("Weekday", dayOfWeek);
		params.put("Time Hour", timeHour);
		// Whole seconds, truncated by integer division, e.g. 12500 ms from the renderer gives 12.
		params.put("Duration", duration);

		// The pattern index is sent 1-based, so index 0 is reported as 1.
		if(state.getFrameInstance().getBackground().isPatternReady()){
			params.put("Background Pattern", state.getCurrentPatternIndex() + 1);
			params.put("Background Color", Long.valueOf("4294967295"));
		}else{
			int baseColor = state.getFrameInstance().getBackground().getColor();
			// Masking drops the alpha byte so the format gives six hex digits, e.g. 0xFF336699
			// becomes #336699; a negative int would otherwise print eight digits.
			baseColor &= 0x00FFFFFF;
			String hexColor = String.format("#%06X", baseColor);

			params.put("Background Pattern", Long.valueOf("4294967295"));
			params.put("Background Color", hexColor);
		}
		// Counts the placeholders defined by the selected frame, filled or not.
		params.put("Spot Count", selectedFrame.getPlaceholders().size());
		params.put("Shared Count", shareCount);
		params.put("Frame ID", frameIds[frameIndex]);

		return params;
	}

	/**
	 * Sends nothing when there is no current song info.
	 */
	public void trackAddedSong(Context context){
		ApplicationState state = (ApplicationState) context.getApplicationContext();
		SongInfo songInfo = state.getCurrentSongInfo();

		if(songInfo != null){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Song Title", (songInfo.getArtist() != null && !songInfo.getArtist().trim().equals("")) ? songInfo.getArtist() : "Unknown");
			params.put("Album", (songInfo.getAlbum() != null && !songInfo.getAlbum().trim().equals("")) ? songInfo.getAlbum(): "Unknown");
			params.put("Artist", (songInfo.getTitle() != null && !songInfo.getTitle().trim().equals("")) ? songInfo.getTitle(): "Unknown");

			// Trim end minus trim start, in milliseconds; the event is called trimmed whenever
			// this span differs from the song duration.
			int totalTrimmedDuration = songInfo.getTrimEnd() - songInfo.getTrimStart();
			// Milliseconds to whole seconds, e.g. 65000 gives 65; the comparison below uses the
			// exact millisecond span.
			params.put("Duration", totalTrimmedDuration/1000);
			params.put("Start Time", songInfo.getTrimStart()/1000);
			params.put("Trimmed Song", totalTrimmedDuration == songInfo.getDuration() ? "FALSE" : "TRUE");

			track("Added Song", params);
		}
	}

	public void trackAddMusicTapped(Context context){
		Map<String, Object> params = new HashMap<String, Object>();
		track("Tapped Add Music", params);
	}

	public void trackSetupTapped(Context context){
		Map<String, Object> params = new HashMap<String, Object>();
		track("Tapped Setup", params);
	}

	/**
	 * Maps a frame index to the ID string reported for it; position and ID differ, e.g. index 5
	 * sends 7 and index 6 sends 6.
	 */
	public static String[] frameIds = new String[]{ 
		"1","2","3","4","5","7","6","8","9",
		"11", "12","13","10","14","15","15","17",
		"18","19","21","20",
		"22","23",
		"33","32","30","31","34","35",
		"24","25",
		"37","36",
		"26","27","28","29","39A",
		"38",
		"40",
		"42","41","43",
		"48",
		"45","45","47","44"
	};

	/**
	 * Each map value becomes a field of the JSON event object.
	 */
	public void track(String eventName, Map<String, Object> properties){
		JSONObject event = new JSONObject(properties);
		mixpanel.track(eventName, event);
	}

	/**
	 * Asks the client to send its queued events now.
	 */
	public void flush(){
		mixpanel.flush();
	}

	/**
	 * Counts placeholders holding media with a cache item and sends only when exactly one is
	 * found, so only the first added media is reported.
	 */
	public void trackAddedPhoto(Context context){
		int mediaCount = 0;
		for(PPPPlaceholderInstance placeholder : ((ApplicationState)context.getApplicationContext()).getFrameInstance().getPlaceholderList()){
			if(placeholder.getMedia() != null && placeholder.getMedia().getCacheItem() != null){
				mediaCount++;
			}
		}
		if(mediaCount == 1){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Media Type", "Photo");
			track("Added Media", params);
		}
	}

	/**
	 * Uses isMediaReady for the count, unlike trackAddedPhoto; the event fires only when exactly
	 * one placeholder is ready.
	 */
	public void trackAddedVideo(Context context, ImportVideoInfo importVideoInfo){
		int mediaCount = 0;
		for(PPPPlaceholderInstance placeholder : ((ApplicationState)context.getApplicationContext()).getFrameInstance().getPlaceholderList()){
			if(placeholder.isMediaReady()){
				mediaCount++;
			}
		}
		if(mediaCount == 1){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("Media Type", "Video");
			// Long division of the trimmed span, e.g. 15400 minus 400 gives 15.
			params.put("Duration", (importVideoInfo.getTrimEndMs()-importVideoInfo.getTrimStartMs())/1000L);
			params.put("Trimmed", (importVideoInfo.getTrimEndMs()-importVideoInfo.getTrimStartMs()) == importVideoInfo.getDurationMs() ? "FALSE" : "TRUE");

			track("Added Media", params);
		}
	}

	public void trackVideoSetup(Context context){
		ApplicationState state = (ApplicationState) context.getApplicationContext();
		PPPFrameInstance frameInstance = state.getFrameInstance();

		boolean hasSound = false;
		// A null frame instance skips the loop, leaving only the song check below to set the flag.
		if(frameInstance != null){
			for(PPPPlaceholderInstance placeholder : frameInstance.getPlaceholderList()){
				if(placeholder.isMediaReady()){
					CacheItem item = placeholder.getMedia().getCacheItem();
					// Any video placeholder meeting this check, or a song with a volume above zero,
					// sets the flag and stops the loop early.
					if(item.isVideo() && item.getVolume() > 0){
						hasSound = true;
						break;
					}
				}
			}
		}

		if(state.getMediaCache().hasAudio() && state.getMediaCache().getAudioItem().isActive()){
			if(state.getMediaCache().getAudioItem().getVolume() > 0){
				hasSound = true;
			}
		}

		Map<String,Object> params = new HashMap<String, Object>();
		params.put("Play Type", state.isPlaySequentially()? "Sequential" : "Concurrent" );
		// TRUE when no audible video and no audible active song were found.
		params.put("Muted Video", hasSound ? "FALSE" : "TRUE");

		track("Setup Video", params);
	}

	public void trackStyledFrame(Context context){
		ApplicationState state = (ApplicationState) context.getApplicationContext();
		PPPFrameInstance frameInstance = state.getFrameInstance();

		Map<String, Object> params = new HashMap<String, Object>();

		// The pattern branch sends a 1-based index with Color 0; otherwise Pattern gets a fixed
		// long and Color the six-digit hex string.
		if(frameInstance.getBackground().isPatternReady()){
			params.put("Pattern", state.getCurrentPatternIndex() + 1);
			params.put("Color", 0);
		}else{
			int baseColor = frameInstance.getBackground().getColor();
			baseColor &= 0x00FFFFFF;
			String hexColor = String.format("#%06X", baseColor);

			params.put("Pattern", Long.valueOf("4294967295"));
			params.put("Color", hexColor);
		}
		params.put("Width", frameInstance.getThickness() );
		params.put("Radius", frameInstance.getCorners());

		track("Styled Frame", params);
	}

	public void trackProjectStarted(Context context){
		ApplicationState state = (ApplicationState) context.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Map<String, Object> params = new HashMap<String, Object>();

		// Counts started projects across launches, incremented and stored before the event is
		// sent.
		int frameSelectCounter = preferences.getInt("frame_select_counter", 0);
		frameSelectCounter+=1;

		preferences.edit().putInt("frame_select_counter", frameSelectCounter).commit();
		int mediaCounter = 0;
		for(PPPPlaceholderInstance placeholder : state.getFrameInstance().getPlaceholderList()){
			if(placeholder.isMediaReady()) mediaCounter++;
		}

		final int frameIndex = state.getCurrentFrameIndex();

		params.put("Frame ID", frameIds[frameIndex]);
		params.put("Media Counts", mediaCounter);
		params.put("Started Count", frameSelectCounter);

		track("Started New Project", params);
	}

	/**
	 * Goes through buildShareProperties, so each call also raises the stored share counter.
	 */
	public void trackSharedProject(Context context, String name){
		track("Shared Project", buildShareProperties(context, name));
	}

	public void trackAppInstalled(Context context){
		track("App Installed", new HashMap<String, Object>());
	}
}
