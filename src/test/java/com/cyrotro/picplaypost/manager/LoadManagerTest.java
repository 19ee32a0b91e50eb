package com.cyrotro.picplaypost.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.mediacache.CacheItem;
import com.cyrotro.picplaypost.mediacache.MediaCache;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.ui.VideoTrimActivity;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.cyrotro.picplaypost.utils.ImageFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadManagerTest {

    private ApplicationState app;
    private LoadManager loadManager;
    private PPPPlaceholderInstance slot;

    @Before
    public void setUp() {
        app = (ApplicationState) RuntimeEnvironment.getApplication();
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(0);
        slot = app.getFrameInstance().getPlaceholderList().get(0);
        loadManager = PicPlayPostModule.getInstance().createLoadManager(app);
        // An H.264 decoder on the device's list, so H.264 sources count as supported.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
    }

    @Test
    public void photoIsCopiedRotatedByExifAndFillsTheSlotAcrossRestarts() throws Exception {
        File jpeg = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        String path = (String) loadManager.loadPicture(app, Uri.fromFile(jpeg), slot).toBlocking().single();

        CacheItem item = slot.getMedia().getCacheItem();
        assertEquals(path, item.getPath());
        assertFalse(item.isVideo());
        assertEquals(20, item.getWidth());
        assertEquals(40, item.getHeight());
        float fill = Math.max(slot.getBounds().width() / 20f, slot.getBounds().height() / 40f);
        assertEquals(fill, slot.getMedia().getScale(), 1e-4);

        MediaCache restarted = new MediaCache();
        restarted.loadFromPrefs(app);
        restarted.reloadItems(app);
        CacheItem reloaded = restarted.getItems().get(slot.getIndex());
        assertTrue(reloaded.hasMedia());
        assertEquals(path, reloaded.getPath());
        assertEquals(20, reloaded.getBitmap().getWidth());
    }

    @Test
    public void videoIsCheckedTrimmedOnTheTrimScreenAndWrittenIntoTheSlot() throws Exception {
        Uri video = Uri.fromFile(new File(app.getCacheDir(), "clip.mp4"));
        addVideo(video, 8000, new byte[300], new byte[100]);

        runOnMain(loadManager.startVideoImport(app, video, slot));
        Intent trim = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        ImportVideoInfo info = app.getCurrentVideoInfo();
        assertEquals(video, info.getVideoUri());
        assertEquals(8000, info.getDurationMs());

        VideoTrimActivity screen = Robolectric.buildActivity(VideoTrimActivity.class, trim).setup().get();
        SeekBar length = (SeekBar) screen.findViewById(R.id.sb_video_duration);
        length.setProgress(500);
        assertEquals(2000, length.getProgress());
        screen.findViewById(R.id.btn_1_min).performClick();
        assertEquals(60000, length.getMax());
        assertEquals(8000, length.getProgress());
        screen.onPositionChanged(2); // the thumbnail strip scrolled to second 3
        shadowOf(screen).clickMenuItem(R.id.action_use);
        assertEquals(VideoTrimActivity.RESULT_USE, app.getVideoTrimResult());
        assertEquals(3000, info.getTrimStartMs());
        assertEquals(8000, info.getTrimEndMs());
        assertEquals(FrameEditActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        File clip = awaitImport(loadManager.loadVideo(app, info, slot, PublishSubject.<Integer>create()));
        CacheItem item = slot.getMedia().getCacheItem();
        assertEquals(clip.getAbsolutePath(), item.getPath());
        assertTrue(item.isVideo());
        assertFalse(item.isLiveVideo());
        assertEquals(400, clip.length()); // video and sound samples
    }

    @Test
    public void gifIsEncodedToMp4AndHeldAsAGifItem() throws Exception {
        File gif = new File(app.getCacheDir(), "two.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(twoFrameGif());
        }
        // The encoder copies each YUV frame it gets to its output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(400000, 400000,
                (in, out) -> out.put(in)));
        File mp4 = new File(ImageFileUtils.getGifToMp4Path(slot.getIndex()));
        addVideo(Uri.fromFile(mp4), 700, new byte[64], null);

        File clip = awaitImport(loadManager.loadGif(app, Uri.fromFile(gif), slot, PublishSubject.<Integer>create()));

        int side = FrameUtils.getPreviewWidth(app, 1f); // a square GIF becomes a square video
        byte[] yuv = java.nio.file.Files.readAllBytes(mp4.toPath());
        assertEquals(2 * side * side * 3 / 2, yuv.length); // two frames went through the encoder
        assertEquals(82, yuv[0] & 0xff); // luma of red
        assertEquals(41, yuv[side * side * 3 / 2] & 0xff); // luma of blue
        CacheItem item = slot.getMedia().getCacheItem();
        assertEquals(clip.getAbsolutePath(), item.getPath());
        assertTrue(item.isLiveVideo());
        assertTrue(slot.isHighlighted());
        assertEquals(64, clip.length()); // the GIF clip keeps its video samples only
    }

    @Test
    public void shortOrUndecodableVideosAreRefusedWithTheirMessage() throws Exception {
        Uri shortVideo = Uri.fromFile(new File(app.getCacheDir(), "short.mp4"));
        addVideo(shortVideo, 1500, new byte[10], null);
        assertEquals(R.string.message_error_open_video_length_2sec, failureMessage(loadManager.startVideoImport(app, shortVideo, slot)));

        Uri unknown = Uri.fromFile(new File(app.getCacheDir(), "clip.xyz"));
        addVideo(unknown, 5000, new byte[10], null);
        ShadowMediaExtractor.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(unknown.toString()), MediaFormat.createVideoFormat("video/x-unknown", 32, 32), new byte[10]);
        assertEquals(R.string.toast_unsupported_mime_type, failureMessage(loadManager.startVideoImport(app, unknown, slot)));

        assertNull(app.getCurrentVideoInfo());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Metadata, a first frame and an H.264 track (plus a sound track) for the fake media stack. */
    static void addVideo(Uri uri, long durationMs, byte[] videoSamples, byte[] audioSamples) {
        DataSource source = DataSource.toDataSource(uri.toString());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), videoSamples);
        if (audioSamples != null) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audioSamples);
        }
    }

    /**
     * A 4x4 GIF89a of two frames (red for 200 ms, then blue for 500 ms), its LZW data written with a
     * clear code before every pixel pair so that the codes stay 3 bits wide.
     */
    private static byte[] twoFrameGif() {
        ByteBuffer gif = ByteBuffer.allocate(200);
        gif.put("GIF89a".getBytes()).put(new byte[] {4, 0, 4, 0, (byte) 0x80, 0, 0});
        gif.put(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        for (int frame = 0; frame < 2; frame++) {
            gif.put(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) (frame == 0 ? 20 : 50), 0, 0, 0});
            gif.put(new byte[] {0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0, 2});
            byte[] data = new byte[10];
            int bit = 0;
            for (int n = 0; n < 25; n++) {
                int code = n == 24 ? 5 : n % 3 == 0 ? 4 : frame; // 5: end of information
                for (int b = 0; b < 3; b++, bit++) data[bit / 8] |= ((code >> b) & 1) << (bit % 8);
            }
            gif.put((byte) data.length).put(data).put((byte) 0);
        }
        gif.put((byte) 0x3B);
        return Arrays.copyOf(gif.array(), gif.position());
    }

    private static void runOnMain(Observable<?> observable) throws InterruptedException {
        TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        observable.subscribe(subscriber);
        for (int i = 0; i < 500 && subscriber.getOnCompletedEvents().isEmpty() && subscriber.getOnErrorEvents().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        subscriber.assertNoErrors();
        subscriber.assertTerminalEvent();
    }

    private static int failureMessage(Observable<?> observable) {
        TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        observable.subscribe(subscriber);
        subscriber.awaitTerminalEvent();
        return ((LoadManager.MediaLoadingException) subscriber.getOnErrorEvents().get(0)).getMessageId();
    }

    /**
     * Runs an import whose trimmed clip lands in a new cache file, and gives the fake retriever that
     * file's first frame and length as soon as it appears.
     */
    private File awaitImport(Observable<?> observable) throws InterruptedException {
        Set<String> before = new HashSet<String>(Arrays.asList(app.getCacheDir().list()));
        TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        observable.subscribe(subscriber);
        File clip = null;
        for (int i = 0; i < 500 && clip == null; i++) {
            for (String name : app.getCacheDir().list()) {
                if (name.startsWith("ppp_media_") && !before.contains(name)) clip = new File(app.getCacheDir(), name);
            }
            Thread.sleep(10);
        }
        assertNotNull(clip);
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        subscriber.awaitTerminalEvent();
        subscriber.assertNoErrors();
        return clip;
    }
}
