/*
 * Robolectric tests, with native graphics so that bitmaps hold real pixels, of two things: how the
 * current collage becomes video-export input, and how the audio decoder buffers samples. The
 * factory test fills the application's media cache with a photo, a clip and a trimmed song, then
 * reads the GLFrameInputInfo that GLVideoFactory builds. The render test runs RenderManager end to
 * end and checks the finished file and its media store row. The SoundDecoder tests drive the
 * decoder through its package-visible buffers and counters, using audio() to register raw 16-bit
 * tracks with the extractor shadow. picture() and frame() change the shared application state that
 * the tests read.
 */
package com.cyrotro.picplaypost.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.ui.MediaStoreFake;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLPlaceholderInfo;
import com.cyrotro.picplaypost.rendering.common.GLSongInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest {

    /**
     * The test application is ApplicationState; the tests set and read its media cache and frame
     * selection.
     */
    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();

    private String picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A blank 160x90 PNG, which is 16:9 like the frame the tests pick.
        Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Frame 2 (two slots side by side) at 16:9. */
    private PPPFrameInstance frame() {
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 5));
        app.setCurrentFrameIndex(1);
        // Read after both setters, so the instance reflects the ratio and index just chosen.
        return app.getFrameInstance();
    }

    @Test
    public void factoryDescribesTheCollageForTheEncoder() throws Exception {
        String clip = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        // The 4000 ms set here is the duration the video placeholder must report.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // Slot 0 gets the photo and slot 1 the clip; the assertions below find them in the reverse
        // order.
        app.getMediaCache().getItems().get(0).setImage(app, picture("still.png"));
        app.getMediaCache().getItems().get(1).setVideo(app, new ImportVideoInfo(), clip);
        SongInfo song = new SongInfo();
        song.setFilePath("/music/song.m4a");
        // Trim from 1000 to 6000 ms, so the song's expected duration is 6000 - 1000 = 5000.
        song.setTrimStart(1000);
        song.setTrimEnd(6000);
        app.getMediaCache().getAudioItem().setSong(app, song);
        // Without this the song would be inactive, and the assertion that it is enabled depends on
        // it.
        app.getMediaCache().getAudioItem().setActive(true);
        PPPFrameInstance frame = frame();

        // With these flags the output is the 1080x1080 one checked below; the flags (false, false,
        // true) at the end give width 320 instead.
        GLFrameInputInfo input = new GLVideoFactory(app, frame, true, false, false).createFrameInputInfo();

        // 16:9 made square: 1080 wide, padded to 1080x1080
        assertEquals(1080, input.width);
        assertEquals(1080, input.getOutput().getHeight());
        assertTrue(input.getOutput().getFilePath().endsWith("PicPlayPost/PicPlayPostVideoTemp.mp4"));
        // the video comes first, with its file and length; then the photo
        GLPlaceholderInfo video = input.getPlaceholders().get(0);
        assertTrue(video.isPathOnly());
        assertEquals(clip, video.getSourcePath());
        assertEquals(4000, video.getDuration());
        assertEquals(100, video.getVolume());
        assertNotNull(input.getPlaceholders().get(1).getSourceBitmap());
        // the song by its file and trim range
        assertTrue(input.getSong().getEnabled());
        assertEquals("/music/song.m4a", input.getSong().getPath());
        assertEquals(1000, input.getSong().getStartTime());
        assertEquals(6000, input.getSong().getEndTime());
        // The length of the trimmed range, derived from the trim points rather than stored.
        assertEquals(5000, input.getSong().getDuration());
        // overlay: white padding above the frame, the slots cut out
        Bitmap overlay = input.getOverlayBitmap();
        // A 16:9 frame 1080 wide is about 608 rows tall, which leaves about 472 rows of padding in
        // the square; row 20 lies in the padding above the frame.
        assertEquals(Color.WHITE, overlay.getPixel(540, 20));
        // (270, 540) is the centre of the left slot, since two slots side by side split the 1080
        // width at 540; a transparent pixel there lets the video show through.
        assertEquals(0, Color.alpha(overlay.getPixel(270, 540)));
        assertNotNull(input.getOutput().getBitmap());
        assertNotNull(input.getOutput().getPosition());

        // the reduced size is the ratio's small size
        assertEquals(320, new GLVideoFactory(app, frame, false, false, true).createFrameInputInfo().width);
    }

    @Test
    public void renderVideoRunsTheEncoderAndLeavesTheFile() throws Exception {
        // Registers MediaStoreFake as the media store provider; its inserted list is read at the
        // end to check the row for the finished file.
        MediaStoreFake rows = Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        app.getMediaCache().getItems().get(0).setImage(app, picture("a.png"));
        PPPFrameInstance frame = frame();
        VideoRenderer renderer = new VideoRenderer(app);
        final List<Long> progress = new ArrayList<>();
        renderer.setListener(new IVideoRendererListener() {
            @Override
            public void onFirstFrameDrawn() {
            }

            @Override
            public void onProgressChanged(long ms) {
                progress.add(ms);
            }
        });

        // single() blocks until rendering finishes and returns the path of the saved video.
        String path = new RenderManager().renderVideo(app, renderer, false, 0,
                new GLVideoFactory(app, frame, false, false, false)).toBlocking().single();

        assertTrue(path.endsWith("PicPlayPost/PicPlayPostVideo.mp4"));
        assertTrue(new File(path).exists());
        // The last report must be -2, not a time in milliseconds.
        assertEquals(-2L, (long) progress.get(progress.size() - 1));
        // The finished file is recorded in the media store with the MP4 MIME type.
        assertEquals("video/mp4", rows.inserted.get(0).getAsString(MediaStore.Video.Media.MIME_TYPE));
    }

    /** Registers an audio track of the given rate and channels, its samples 1, 2, 3... as 16-bit PCM. */
    public static String audio(String path, int rate, int channels, int shorts) {
        // Two bytes per sample, little-endian: for example, 768 samples give a 1536-byte track.
        ByteBuffer pcm = ByteBuffer.allocate(shorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Samples count up from 1, so a value shows where it came from: sample 768 must land at
        // index 767.
        for (int i = 1; i <= shorts; i++) pcm.putShort((short) i);
        // The track uses the raw audio MIME type, so the samples handed to the decoder are the
        // values that come out.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm.array());
        return path;
    }

    private SoundDecoder song(String path) {
        // Wraps the path as an enabled song, so SoundDecoder is built through its song
        // constructor.
        GLSongInfo info = new GLSongInfo();
        info.setPath(path);
        info.setEnabled(true);
        return new SoundDecoder(app, info);
    }

    @Test
    public void clipAudioKeepsItsTailAtTheEnd() {
        // run 0 decodes with fillPcmWithInput; run 1 feeds all input first, so the codec still
        // holds three decoded buffers when the end of input is queued
        for (int run = 0; run < 2; run++) {
            // 768 samples of 48 kHz stereo make 384 frames, about 8 ms, far shorter than the 1000
            // ms duration set next.
            GLPlaceholderInfo clip = new GLPlaceholderInfo(0, audio("/clips/short" + run + ".wav", 48000, 2, 768), 1, null);
            clip.setDuration(1000);
            SoundDecoder decoder = new SoundDecoder(app, clip);
            // start() comes before any feed or fill call.
            decoder.start();
            for (int i = 0; i < 4 && run == 1; i++) decoder.feedInput();
            // At most 20 rounds, so a decoder that never signals the end fails the assertion
            // instead of looping.
            for (int i = 0; i < 20 && !decoder.outputEnded; i++) {
                if (run == 0) decoder.fillPcmWithInput(0); else decoder.fillPcmOutput(0);
            }

            // all 768 decoded shorts stay, padded with zeros to one 4096-byte block
            assertTrue(decoder.outputEnded);
            // The 1536 decoded bytes are rounded up to one 4096-byte block, that is 2048 samples,
            // of which indices 768 to 2047 are zero.
            assertEquals(4096, decoder.bufferedBytes);
            assertEquals(1, decoder.pcmBuffer[0]);
            assertEquals(768, decoder.pcmBuffer[767]);
            assertEquals(0, decoder.pcmBuffer[768]);
        }
    }

    @Test
    public void stagedAudioIsConvertedTo48kStereo() {
        // 96 kHz stereo keeps every other frame, left and right
        SoundDecoder high = song(audio("/music/high.wav", 96000, 2, 0));
        // Four stereo frames: (10,-10), (11,-11), (12,-12) and (13,-13).
        high.tempBuffer[0] = 10; high.tempBuffer[1] = -10; high.tempBuffer[2] = 11; high.tempBuffer[3] = -11;
        high.tempBuffer[4] = 12; high.tempBuffer[5] = -12; high.tempBuffer[6] = 13; high.tempBuffer[7] = -13;
        high.tempCount = 8;
        high.flushTempBuffer();
        // Halving 96 kHz to 48 kHz keeps 2 of the 4 frames; 2 frames x 2 channels x 2 bytes = 8
        // bytes.
        assertEquals(8, high.bufferedBytes);
        assertArrayEquals(new short[] {10, -10, 12, -12}, Arrays.copyOf(high.pcmBuffer, 4));

        // 8 kHz mono, six times as many frames, onto a half-full buffer that keeps what it held
        SoundDecoder low = song(audio("/music/low.wav", 8000, 1, 0));
        // Sets a value and a byte count already present in the buffer, to check that flushing
        // appends after them instead of overwriting.
        low.pcmBuffer[0] = 7;
        low.bufferedBytes = 200000;
        // 16000 mono samples; their values stay zero, because only the count drives the
        // conversion.
        low.tempCount = 16000;
        low.flushTempBuffer();
        assertEquals(7, low.pcmBuffer[0]);
        // Rising from 8 kHz to 48 kHz gives 6 output frames per input sample, each stereo 16-bit
        // (4 bytes): 16000 x 6 x 4 = 384000 bytes added, about 584000 in total, within 8 bytes.
        assertEquals(200000 + 16000 * 6 * 4, low.bufferedBytes, 8);
    }
}
