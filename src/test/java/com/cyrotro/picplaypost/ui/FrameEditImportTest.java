/*
 * Each test feeds media into slot 0 of frame 0 at ratio index 0 the way a user would. pick() taps
 * the slot and answers the picker, and the song tests go through the add-music item and the audio
 * trim screen. The fake media stack is primed first with addVideo() or the metadata, player and
 * codec shadows, keyed by the uri string of the picked file. Imports run on background threads, so
 * waitUntil() drains the main looper and sleeps until a result shows. awaitClip() finds the clip
 * by comparing the cache folder with a cacheNames() snapshot taken before the import. Results are
 * checked on the slot, in toasts, and in fresh MediaCache objects loaded from preferences.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.gifhandler.GifDecoder;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportManager;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.mediacache.AudioCacheItem;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.ui.fragments.FrameEditFragment;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;
import com.cyrotro.picplaypost.utils.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rx.subjects.PublishSubject;

/**
 * Media into the editor's slots: what the editor starts for a slot or the song, and what it does
 * with the answers, through LoadManager and ImportManager on Robolectric's fake media stack.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditImportTest {

    private ApplicationState app;
    private ActivityController<FrameEditActivity> controller;
    private FrameEditActivity editor;
    /**
     * The first placeholder of the frame chosen in setUp; every import test targets it.
     */
    private PPPPlaceholderInstance slot;

    @Before
    public void setUp() {
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        // The frame and ratio are set before the activity is built, and the slot is taken from
        // that frame.
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        slot = app.getFrameInstance().getPlaceholderList().get(0);
        controller = Robolectric.buildActivity(FrameEditActivity.class).setup();
        editor = controller.get();
        // An H.264 decoder on the device's list, so H.264 sources count as supported.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
    }

    @Test
    public void photoForAnEmptySlotIsCopiedRotatedByExifAndFillsTheSlotAcrossRestarts() throws Exception {
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A JPEG 40 pixels wide and 20 high.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // An EXIF turn of 90 degrees is written back into the file, so the stored pixels have to
        // be turned by the import.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        pick(Uri.fromFile(jpeg));
        waitUntil(() -> slot.getMedia().getScale() > 0); // set once the media is in the slot

        CacheItem item = slot.getMedia().getCacheItem();
        assertFalse(item.isVideo());
        // Stored turned: the 40 by 20 pixels become 20 wide and 40 high.
        assertEquals(20, item.getWidth());
        assertEquals(40, item.getHeight());
        // The fill scale is the larger of the two slot-to-image ratios, so the image covers the
        // slot. For example, a 400 by 400 slot would give max(400/20, 400/40) = 20.
        float fill = Math.max(slot.getBounds().width() / 20f, slot.getBounds().height() / 40f);
        assertEquals(fill, slot.getMedia().getScale(), 1e-4);

        // A new MediaCache, loaded and reloaded from preferences, stands for the next start; the
        // item keeps its path and its turned bitmap, 20 wide.
        MediaCache restarted = new MediaCache();
        restarted.loadFromPrefs(app);
        restarted.reloadItems(app);
        CacheItem reloaded = restarted.getItems().get(slot.getIndex());
        assertTrue(reloaded.hasMedia());
        assertEquals(item.getPath(), reloaded.getPath());
        assertEquals(20, reloaded.getBitmap().getWidth());
    }

    @Test
    public void otherFilesShortAndUndecodableVideosAreRefusedWithTheirMessage() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.txt");
        // One byte of text is refused on its type. The toast is already shown when pick returns,
        // so no wait is needed.
        Files.write(notes.toPath(), new byte[] {'a'});
        pick(Uri.fromFile(notes));
        assertEquals(app.getString(R.string.toast_unsupported_mime_type), ShadowToast.getTextOfLatestToast());

        Uri shortVideo = Uri.fromFile(new File(app.getCacheDir(), "short.mp4"));
        // 1.5 s of H.264 can be decoded but is shorter than the 2 s the message names. This check
        // runs in the background, hence the wait for the second toast.
        addVideo(shortVideo, 1500, "video/avc", new byte[10], null);
        pick(shortVideo);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.message_error_open_video_length_2sec), ShadowToast.getTextOfLatestToast());

        Uri unknown = Uri.fromFile(new File(app.getCacheDir(), "odd.mp4"));
        // Five seconds long, but no decoder for its track's mime type is on the list built in
        // setUp, so it gets the unsupported-type toast.
        addVideo(unknown, 5000, "video/x-unknown", new byte[10], null);
        pick(unknown);
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(app.getString(R.string.toast_unsupported_mime_type), ShadowToast.getTextOfLatestToast());

        // None of the three reached the slot or opened the trim screen.
        assertFalse(slot.isMediaReady());
        assertEquals(null, shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void videoIsTrimmedOnTheTrimScreenAndTheClipGoesIntoTheSlot() throws Exception {
        Uri video = Uri.fromFile(new File(app.getCacheDir(), "clip.mp4"));
        // Eight seconds, with 300 bytes of video samples and 100 bytes of sound samples.
        addVideo(video, 8000, "video/avc", new byte[300], new byte[100]);
        pick(video);
        // The trim screen is started from the background import, so the test waits for it.
        waitUntil(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent trim = shadowOf(editor).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        // The trim screen and the test share the import's details through ApplicationState.
        ImportVideoInfo info = app.getCurrentVideoInfo();
        assertEquals(8000, info.getDurationMs());

        VideoTrimActivity screen = Robolectric.buildActivity(VideoTrimActivity.class, trim).setup().get();
        SeekBar length = (SeekBar) screen.findViewById(R.id.sb_video_duration);
        length.setProgress(500);
        assertEquals(2000, length.getProgress()); // at least 2 s
        // The one-minute button raises the maximum to 60000 ms, and the progress becomes 8000, the
        // clip's full length.
        screen.findViewById(R.id.btn_1_min).performClick();
        assertEquals(60000, length.getMax());
        assertEquals(8000, length.getProgress());
        // The thumbnail strip dragged left by two and a half thumbnails: item 2 is left-most, so the
        // clip starts at second 3.
        View strip = ((ViewGroup) screen.findViewById(R.id.gallery_linear_layout)).getChildAt(1);
        float thumb = screen.getResources().getDimension(R.dimen.trim_thumb_width);
        // Moving from 5 thumbnails to 2.5 in the strip's own coordinates is a leftward drag of 2.5
        // thumbnail widths; drag() keeps it slow so no fling adds to it.
        drag(strip, 5 * thumb, 2.5f * thumb);
        shadowOf(screen).clickMenuItem(R.id.action_use);
        // The start moves to 3000 ms while the end stays at the clip's 8000.
        assertEquals(3000, info.getTrimStartMs());
        assertEquals(8000, info.getTrimEndMs());
        assertEquals(FrameEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Set<String> before = cacheNames();
        // Pausing and resuming stands for the return from the trim screen, which starts the clip
        // import.
        controller.pause().resume(); // the editor comes back and reads the trim result
        File clip = awaitClip(before);
        waitUntil(() -> slot.getMedia().getScale() > 0); // set once the media is in the slot
        CacheItem item = slot.getMedia().getCacheItem();
        assertEquals(clip.getAbsolutePath(), item.getPath());
        assertTrue(item.isVideo());
        assertFalse(item.isLiveVideo());
        // 300 + 100 sample bytes: both tracks were copied into the clip.
        assertEquals(400, clip.length()); // its video and sound samples
    }

    @Test
    public void gifIsEncodedToMp4AndHeldAsAGifItem() throws Exception {
        File gif = new File(app.getCacheDir(), "two.gif");
        Files.write(gif.toPath(), twoFrameGif());
        // The encoder copies each YUV frame it gets to its output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(400000, 400000, (in, out) -> out.put(in)));
        // The path the GIF encoding writes to for this slot; the test encoder's output lands
        // there.
        File mp4 = new File(ImageFileUtils.getGifToMp4Path(slot.getIndex()));
        // The same path is registered as a 700 ms H.264 video with 64 sample bytes, so the step
        // that reads the encoded file back finds a track to copy.
        addVideo(Uri.fromFile(mp4), 700, "video/avc", new byte[64], null);

        Set<String> before = cacheNames();
        pick(Uri.fromFile(gif));
        File clip = awaitClip(before);
        waitUntil(() -> slot.getMedia().getScale() > 0); // set once the media is in the slot

        int side = FrameUtils.getPreviewWidth(app, 1f); // a square GIF becomes a square video
        byte[] yuv = Files.readAllBytes(mp4.toPath());
        // Each frame takes side * side luma bytes plus half as many chroma bytes, side * side * 3
        // / 2 in all. With side 100 that is 15000 bytes per frame and 30000 for two.
        assertEquals(2 * side * side * 3 / 2, yuv.length); // two frames went through the encoder
        assertEquals(82, yuv[0] & 0xff); // luma of red
        assertEquals(41, yuv[side * side * 3 / 2] & 0xff); // luma of blue
        CacheItem item = slot.getMedia().getCacheItem();
        assertEquals(clip.getAbsolutePath(), item.getPath());
        // A GIF is held as a live video item, and the slot is marked as a GIF.
        assertTrue(item.isLiveVideo());
        assertTrue(slot.isGif());
        assertEquals(64, clip.length()); // a GIF clip keeps its video samples only

        // the same GIF from a stream that gives a few bytes at a time, as a network stream does
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.decode(new ByteArrayInputStream(twoFrameGif()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 4));
            }
        }));
        assertEquals(2, decoder.getFrameCount());
    }

    @Test
    public void songIsTrimmedImportedAndKeptWithItsRange() throws Exception {
        File mp3 = new File(app.getCacheDir(), "song.mp3");
        Files.write(mp3.toPath(), new byte[] {1, 2, 3, 4, 5});
        Uri uri = Uri.fromFile(mp3);
        // The fake retriever and player are keyed by the uri string, the form in which the picked
        // data arrives.
        DataSource source = DataSource.toDataSource(uri.toString());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        // A 180000 ms song for the fake player, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(180000, 0));

        shadowOf(editor).clickMenuItem(R.id.action_add_music);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // The song picker is a GET_CONTENT request for any audio type.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Answering the picker starts the trim screen, again for a result.
        ShadowActivity.IntentForResult trim = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AudioTrimActivity.class.getName(), trim.intent.getComponent().getClassName());

        // The trim screen is built from the intent the editor started.
        AudioTrimActivity screen = Robolectric.buildActivity(AudioTrimActivity.class, trim.intent).setup().get();
        assertEquals("Tune", ((TextView) screen.findViewById(R.id.txArtistName)).getText().toString());
        View bar = screen.findViewById(R.id.skSong);
        // The thumbs run from padding + thumb radius to width - padding - thumb radius.
        float left = bar.getPaddingLeft() + 12;
        float span = bar.getWidth() - bar.getPaddingRight() - 12 - left;
        // The start thumb is dragged a quarter of the way; a quarter of 180 s is 45 s, shown as
        // 00:45.
        drag(bar, left, left + span / 4);
        // The end thumb is dragged back to three quarters: 135 s, shown as 02:15.
        drag(bar, left + span, left + span * 3 / 4);
        assertEquals("00:45", ((TextView) screen.findViewById(R.id.txStart)).getText().toString());
        assertEquals("02:15", ((TextView) screen.findViewById(R.id.txStop)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_use);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The editor gets the trim screen's OK with no data intent, and the song import that
        // follows runs in the background.
        shadowOf(editor).receiveResult(trim.intent, Activity.RESULT_OK, null);
        MediaCache restarted = new MediaCache();
        // The stored state is reloaded on each try, because the background import writes it to
        // preferences.
        waitUntil(() -> {
            restarted.loadFromPrefs(app);
            return restarted.hasAudio();
        });
        AudioCacheItem song = restarted.getAudioItem();
        assertTrue(song.isActive());
        // All five bytes of the file were copied to the stored audio path.
        assertEquals(5, new File(song.getAudioPath()).length());
        assertEquals(45000, song.getTrimStart());
        assertEquals(135000, song.getTrimEnd());
    }

    @Test
    public void soundCloudTrackKeepsItsThirtySecondPreview() throws Exception {
        SongInfo song = song("track.mp3");
        // SONGTYPE set to the SoundCloud layout id opens the trim screen for a SoundCloud track.
        Intent soundCloud = new Intent(app, AudioTrimActivity.class).putExtra("SONGTYPE", R.layout.activity_soundcloud);
        AudioTrimActivity screen = Robolectric.buildActivity(AudioTrimActivity.class, soundCloud).setup().get();
        // Used untouched, the range ends at 30 s on a 180 s song.
        shadowOf(screen).clickMenuItem(R.id.action_use);
        assertEquals(30000, song.getTrimEnd());

        // The end thumb dragged from 30 s back to 15 s: the preview runs from 0 to 15 s.
        screen = Robolectric.buildActivity(AudioTrimActivity.class, soundCloud).setup().get();
        View bar = screen.findViewById(R.id.skSong);
        float left = bar.getPaddingLeft() + 12;
        float span = bar.getWidth() - bar.getPaddingRight() - 12 - left;
        // The bar spans the whole 180 s, so span / 6 is 30 s and span / 12 is 15 s; the end thumb
        // moves from the first to the second.
        drag(bar, left + span / 6, left + span / 12);
        assertEquals(0, song.getTrimStart());
        assertEquals(15000, song.getTrimEnd());
    }

    @Test
    public void theTrimScreensPlayerIsReleasedAndRebuiltOnResume() throws Exception {
        song("tune.mp3");
        // Created only, so the player made during create can be taken before the rest of the
        // lifecycle runs.
        ActivityController<AudioTrimActivity> trimming = Robolectric.buildActivity(AudioTrimActivity.class).create();
        MediaPlayer first = trimming.get().mediaPlayer;
        AudioTrimActivity screen = trimming.start().postCreate(null).resume().visible().get();
        // By the time the screen is visible, that first player has been released (state END).
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The song can no longer be opened when the screen comes back: the preview does not start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen.songInfo.getUri().toString()), new IOException("gone"));
        trimming.pause().resume();
        screen.findViewById(R.id.btn_preview).performClick();
        // The preview does not start when the rebuilt player cannot open the song.
        assertFalse(screen.playing);
    }

    /** A three-minute song as the editor hands it to the trim screen. */
    private SongInfo song(String name) throws Exception {
        File mp3 = new File(app.getCacheDir(), name);
        Files.write(mp3.toPath(), new byte[] {1, 2, 3, 4, 5});
        // The player shadow knows the file as a 180 s song; the retriever is not primed here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(mp3).toString()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        SongInfo song = new SongInfo();
        song.setUri(Uri.fromFile(mp3));
        song.setDuration(180000);
        // Handed over through ApplicationState, where the trim screen picks it up.
        app.setCurrentSongInfo(song);
        app.getMediaCache().loadFromPrefs(app); // as the start screen does, so the slots keep their order
        return song;
    }

    @Test
    public void gifWhoseMediaItemIsGoneFailsWithThePathException() {
        // A provider under the authority gone, which answers every query with no rows.
        Robolectric.setupContentProvider(NoRows.class, "gone");
        // materialize() turns the failure into a notification instead of an exception, and first()
        // blocks until it arrives.
        Throwable error = new ImportManager().convertGifToVideo(app, new File(app.getCacheDir(), "gone.mp4"),
                Uri.parse("content://gone/images/7"), PublishSubject.<Integer>create())
                .materialize().toBlocking().first().getThrowable();
        // The actual throwable is the assertion message, so a wrong error type shows what was
        // thrown.
        assertTrue(String.valueOf(error), error instanceof UriUtils.FailedToGetPathException);
    }

    /** A media provider whose items were all deleted: every query answers no row. */
    public static class NoRows extends MediaStoreFake {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A cursor with the requested columns and no rows.
            return new MatrixCursor(projection);
        }
    }

    /** A tap on the empty slot opens the media picker, which answers with the uri. */
    private void pick(Uri uri) {
        FrameEditFragment canvas = (FrameEditFragment) editor.getFragmentManager().findFragmentById(R.id.frameEditContainer);
        // Tapping the empty slot starts the media picker, and receiveResult then delivers the uri
        // to the editor as that picker's answer.
        canvas.onPlaceholderTap(slot.getIndex());
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Metadata, a first frame and a video track (plus a sound track) for the fake media stack. */
    private static void addVideo(Uri uri, long durationMs, String videoMime, byte[] videoSamples, byte[] audioSamples) {
        DataSource source = DataSource.toDataSource(uri.toString());
        // A 320 by 240, unrotated mp4 of the given length, as the retriever reports it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // The video track's mime type is an argument so that a source with no matching decoder can
        // be built; the sample bytes are what a copy of the track writes.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(videoMime, 320, 240), videoSamples);
        // The sound track is optional; without it the source has video only.
        if (audioSamples != null) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audioSamples);
        }
    }

    /** The cache folder's file names, taken before the step that starts an import. */
    private Set<String> cacheNames() {
        return new HashSet<String>(Arrays.asList(app.getCacheDir().list()));
    }

    /**
     * The trimmed clip that the import writes into the cache, a file not in {@code before}; the
     * fake retriever gets its first frame and length as soon as it appears.
     */
    private File awaitClip(Set<String> before) throws Exception {
        // A one-element array, because the lambda can capture only effectively final locals.
        File[] clip = new File[1];
        waitUntil(() -> {
            for (String name : app.getCacheDir().list()) {
                // Picks names starting with ppp_media_ that were not there before; if there are
                // several, the last one in the listing wins.
                if (name.startsWith("ppp_media_") && !before.contains(name)) clip[0] = new File(app.getCacheDir(), name);
            }
            return clip[0] != null;
        });
        // Every new clip reads as 5000 ms with a 32 by 24 first frame, whatever range was trimmed.
        ShadowMediaMetadataRetriever.addMetadata(clip[0].getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(clip[0].getAbsolutePath(), 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return clip[0];
    }

    /** Runs the main looper until the condition holds (the imports run on background threads). */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds; the final assert
        // fails plainly if the condition never held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** A slow drag, so that it ends without a fling. */
    private static void drag(View view, float fromX, float toX) {
        // Events go straight to the view, so x and y are view-local; 500 ms between down, move and
        // up keeps the speed low.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * A 4x4 GIF89a of two frames (red for 200 ms, then blue for 500 ms), its LZW data written with a
     * clear code before every pixel pair so that the codes stay 3 bits wide.
     */
    private static byte[] twoFrameGif() {
        // 200 bytes is room enough; copyOf trims the result to what was written.
        ByteBuffer gif = ByteBuffer.allocate(200);
        gif.put("GIF89a".getBytes()).put(new byte[] {4, 0, 4, 0, (byte) 0x80, 0, 0});
        gif.put(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        // Each frame writes two fixed blocks that differ only in the delay byte, then its LZW
        // data.
        for (int frame = 0; frame < 2; frame++) {
            gif.put(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) (frame == 0 ? 20 : 50), 0, 0, 0});
            gif.put(new byte[] {0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2});
            // 25 codes of 3 bits are 75 bits, which fit in 10 bytes.
            byte[] data = new byte[10];
            int bit = 0;
            for (int n = 0; n < 25; n++) {
                // n = 0, 3, ..., 21 gives 8 clear codes. The other 16 codes are the colour index,
                // equal to the frame number, one per pixel of the 4x4 image. n = 24 writes the end
                // code.
                int code = n == 24 ? 5 : n % 3 == 0 ? 4 : frame; // 5: end of information
                // Codes are packed low bit first at a running bit position; bit 8, for example,
                // becomes bit 0 of data[1].
                for (int b = 0; b < 3; b++, bit++) data[bit / 8] |= ((code >> b) & 1) << (bit % 8);
            }
            // One data sub-block: its length, the 10 bytes, then a zero-length block that closes
            // the image data.
            gif.put((byte) data.length).put(data).put((byte) 0);
        }
        // The closing byte of the file.
        gif.put((byte) 0x3B);
        return Arrays.copyOf(gif.array(), gif.position());
    }
}
