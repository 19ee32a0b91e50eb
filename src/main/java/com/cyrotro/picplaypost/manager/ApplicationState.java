/*
 * The app's Application object: onCreate loads the saved settings, the frame list, the patterns
 * and the media cache, and restores the last aspect ratio. Screens then read and set the current
 * frame, aspect ratio, pattern, song and import data through it. The editable frame instance is
 * built lazily from the chosen frame, the aspect ratio and the cached media items. Setters that
 * change its inputs drop it, so the next getFrameInstance builds it again. Settings that must
 * survive restarts go through ApplicationCache and are saved at once.
 */
package com.cyrotro.picplaypost.manager;

import android.app.Application;
import android.graphics.RectF;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.AspectRatio;
import com.cyrotro.picplaypost.bo.BackgroundPattern;
import com.cyrotro.picplaypost.bo.FrameBackground;
import com.cyrotro.picplaypost.bo.PPPFrame;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.PPPPlaceholder;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PPPWatermark;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.googlecloudmessaging.GcmManager;
import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.Installation;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The application: holds the frames, the media cache and what the user is working on (frame,
 * aspect ratio, pattern, song, video being imported), and builds the frame instance they edit.
 */
public class ApplicationState extends Application {

    /**
     * Persisted settings: the selected model, the last aspect ratio id and the play-sequentially
     * flag.
     */
    private ApplicationCache cache;
    private MediaCache mediaCache;
    private List<PPPFrame> frames;
    private List<BackgroundPattern> patterns;

    /**
     * -1 means no frame is chosen, which keeps getFrameInstance returning null.
     */
    private int currentFrameIndex = -1;
    private AspectRatio currentAspectRatio;
    /**
     * Cached result of buildFrameInstance; null means it is built again on the next request.
     */
    private PPPFrameInstance frameInstance;
    private int currentPatternIndex;
    private int framesModelGridSpacing;

    private SongInfo currentSongInfo;
    private ImportVideoInfo currentVideoInfo;
    private ImportVideoInfo codecTestingVideoInfo;
    private int videoTrimResult;

    /**
     * Absent until saveYouTubeData stores a search.
     */
    private Optional<String> youTubeQueryText = Optional.absent();
    private Optional<Videos> youTubeVideos = Optional.absent();

    @Override
    public void onCreate() {
        super.onCreate();
        LoggingManager.setupLogging();
        // Creates the module singleton before anything asks for it.
        PicPlayPostModule.getInstance();

        cache = new ApplicationCache();
        // Loaded before the aspect ratio lookup below, which reads the last saved id from it.
        cache.load(this);
        PPPFrameInstance.loadPreferences(this);

        frames = FrameUtils.loadFrames(this);
        patterns = FrameUtils.getBackgroundPatterns();
        mediaCache = new MediaCache();
        currentAspectRatio = FrameUtils.getAspectRatioAt(this, cache.getLastAspectRatioId());

        Installation.getInstallationId(this);
        // Registers for push messages at every launch.
        new GcmManager(this).register();
    }

    /**
     * The instance of the current frame at the current aspect ratio, built when first asked for;
     * null while no frame is chosen.
     */
    public PPPFrameInstance getFrameInstance() {
        // An index outside the frame list or a null aspect ratio also yields null rather than an
        // exception.
        if (frameInstance == null && currentFrameIndex >= 0 && currentFrameIndex < frames.size()
                && currentAspectRatio != null) {
            frameInstance = buildFrameInstance(frames.get(currentFrameIndex), currentAspectRatio);
        }
        return frameInstance;
    }

    private PPPFrameInstance buildFrameInstance(PPPFrame frame, AspectRatio aspectRatio) {
        PPPFrameInstance instance = new PPPFrameInstance(FrameBackground.getInstance(this), frame);
        int width = aspectRatio.getWidth();
        int height = aspectRatio.getHeight();
        instance.setAspectRatio(aspectRatio);
        // The ratio's base size, not its reduced export size, sets the layout.
        instance.setSize(width, height);

        List<PPPPlaceholder> placeholders = frame.getPlaceholders();
        for (int j = 0; j < placeholders.size(); j++) {
            PPPPlaceholder placeholder = placeholders.get(j);
            // Placeholder geometry is in percent of the frame: x 25 and width 50 on a 1080-wide
            // ratio give left 270 and right 810.
            RectF bounds = new RectF(placeholder.getX() * width / 100, placeholder.getY() * height / 100,
                    (placeholder.getX() + placeholder.getWidth()) * width / 100,
                    (placeholder.getY() + placeholder.getHeight()) * height / 100);
            PPPPlaceholderInstance placeholderInstance = new PPPPlaceholderInstance(instance, j, bounds);
            placeholderInstance.setColor(placeholder.getColor());
            PPPWatermark watermark = placeholder.getWatermark();
            placeholderInstance.setWatermark(watermark);
            if (watermark != null) {
                // Each watermarked slot gets its own secondary watermark with the same maximum
                // size, filled from saved preferences.
                PPPWatermark secondary = new PPPWatermark(this, watermark.getMaxWidth(), watermark.getMaxHeight());
                secondary.loadFromPreferences(this);
                placeholderInstance.setSecondaryWatermark(secondary);
            }
            instance.getPlaceholderList().add(placeholderInstance);
        }
        // All slots must be in the list before the first layout, which finds their neighbours.
        instance.updateRects();
        // Media last: setting an item scales it to the slot bounds.
        for (int j = 0; j < placeholders.size(); j++) {
            // Slot j takes the j-th cached media item, so the cache must hold at least as many
            // items as the frame has placeholders.
            instance.getPlaceholderList().get(j).getMedia().setItem(mediaCache.getItems().get(j));
        }
        return instance;
    }

    public MediaCache getMediaCache() {
        return mediaCache;
    }

    public List<PPPFrame> getFrames() {
        return frames;
    }

    public List<BackgroundPattern> getPatterns() {
        return patterns;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    public void setCurrentFrameIndex(int index) {
        // Selecting the same frame again keeps the built instance and its layout.
        if (index != currentFrameIndex) {
            currentFrameIndex = index;
            // Changing the frame drops the old instance; the next getFrameInstance builds one for
            // the new frame.
            frameInstance = null;
        }
    }

    public int getSelectedModel() {
        return cache.getSelectedModel();
    }

    public void setSelectedModel(int selectedModel) {
        // Saved right away so the choice survives a restart.
        cache.setSelectedModel(selectedModel);
        cache.save(this);
    }

    public AspectRatio getCurrentAspectRatio() {
        return currentAspectRatio;
    }

    public void setCurrentAspectRatio(AspectRatio aspectRatio) {
        currentAspectRatio = aspectRatio;
        // The instance is dropped even for null, but only a real ratio is saved, so a null keeps
        // the last saved id.
        frameInstance = null;
        if (aspectRatio != null) {
            cache.setLastAspectRatioId(aspectRatio.getId());
            cache.save(this);
        }
    }

    public int getCurrentPatternIndex() {
        return currentPatternIndex;
    }

    public void setCurrentPatternIndex(int index) {
        // Held only in memory, unlike the persisted settings.
        currentPatternIndex = index;
    }

    public SongInfo getCurrentSongInfo() {
        return currentSongInfo;
    }

    public void setCurrentSongInfo(SongInfo songInfo) {
        currentSongInfo = songInfo;
    }

    public ImportVideoInfo getCurrentVideoInfo() {
        return currentVideoInfo;
    }

    public void setCurrentVideoInfo(ImportVideoInfo videoInfo) {
        currentVideoInfo = videoInfo;
    }

    public int getVideoTrimResult() {
        return videoTrimResult;
    }

    public void setVideoTrimResult(int result) {
        videoTrimResult = result;
    }

    public ImportVideoInfo getCodecTestingVideoInfo() {
        return codecTestingVideoInfo;
    }

    public void setCodecTestingVideoInfo(ImportVideoInfo videoInfo) {
        codecTestingVideoInfo = videoInfo;
    }

    /**
     * True when a slot of the current frame instance holds media.
     */
    public boolean isMediaLoaded() {
        // May build the frame instance as a side effect; false when no frame is chosen.
        PPPFrameInstance instance = getFrameInstance();
        if (instance != null) {
            for (PPPPlaceholderInstance placeholder : instance.getPlaceholderList()) {
                if (placeholder.isMediaReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPlaySequentially() {
        return cache.isPlaySequentially();
    }

    public void setPlaySequentially(boolean sequentially) {
        cache.setPlaySequentially(sequentially);
        cache.save(this);
    }

    /**
     * Empties every slot and the song; the frame instance is built again with empty slots.
     */
    public void deleteFrameInstanceContents() {
        // Clears the cached items first, so the rebuilt instance finds empty media for its slots.
        mediaCache.clearItems(this);
        mediaCache.getAudioItem().clear(this);
        frameInstance = null;
    }

    public int getFramesModelGridSpacing() {
        return framesModelGridSpacing;
    }

    public void setFramesModelGridSpacing(int spacing) {
        framesModelGridSpacing = spacing;
    }

    public Optional<Videos> getYouTubeVideos() {
        return youTubeVideos;
    }

    public Optional<String> getYouTubeQueryText() {
        return youTubeQueryText;
    }

    public void saveYouTubeData(String queryText, Videos videos) {
        // Null arguments become absent values instead of being stored.
        youTubeQueryText = Optional.fromNullable(queryText);
        youTubeVideos = Optional.fromNullable(videos);
    }

    public void trackSuccessfulShareEvent(String shareName) {
        // Counts the share in analytics under the given target name.
        MixPanelManager.getInstance(this).trackSharedProject(this, shareName);
    }
}
