package com.cyrotro.picplaypost.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExportTest {

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();

    private String picture(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Frame 2 (two slots side by side) at 16:9. */
    private PPPFrameInstance frame() {
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 5));
        app.setCurrentFrameIndex(1);
        return app.getFrameInstance();
    }

    @Test
    public void factoryDescribesTheCollageForTheEncoder() throws Exception {
        String clip = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        app.getMediaCache().getItems().get(0).setImage(app, picture("still.png"));
        app.getMediaCache().getItems().get(1).setVideo(app, new ImportVideoInfo(), clip);
        SongInfo song = new SongInfo();
        song.setFilePath("/music/song.m4a");
        song.setTrimStart(1000);
        song.setTrimEnd(6000);
        app.getMediaCache().getAudioItem().setSong(app, song);
        app.getMediaCache().getAudioItem().setActive(true);
        PPPFrameInstance frame = frame();

        GLFrameInputInfo input = new GLVideoFactory(app, frame, true, false, false).createFrameInputInfo();

        // 16:9 made square: 1080 wide, padded to 1080x1080
        assertEquals(1080, input.width);
        assertEquals(1080, input.getOutput().getHeight());
        assertTrue(input.getOutput().getFilePath().endsWith("PicPlayPost/PicPlayPostVideoTemp.mp4"));
        // the video comes first, with its file and length; then the photo
        GLPlaceholderInfo video = input.getPlaceholders().get(0);
        assertTrue(video.isPathOnly());
        assertEquals(clip, video.getSourcePath());
        assertEquals(4000, video.getTimeOffset());
        assertEquals(100, video.getLayer());
        assertNotNull(input.getPlaceholders().get(1).getSourceBitmap());
        // the song by its file and trim range
        assertTrue(input.getSong().getEnabled());
        assertEquals("/music/song.m4a", input.getSong().getTitle());
        assertEquals(1000, input.getSong().getStartTime());
        assertEquals(6000, input.getSong().getEndTime());
        assertEquals(5000, input.getSong().getDuration());
        // overlay: white padding above the frame, the slots cut out
        Bitmap overlay = input.getOverlayBitmap();
        assertEquals(Color.WHITE, overlay.getPixel(540, 20));
        assertEquals(0, Color.alpha(overlay.getPixel(270, 540)));
        assertNotNull(input.getOutput().getBitmap());
        assertNotNull(input.getOutput().getPosition());

        // the reduced size is the ratio's small size
        assertEquals(320, new GLVideoFactory(app, frame, false, false, true).createFrameInputInfo().width);
    }

    @Test
    public void renderVideoRunsTheEncoderAndLeavesTheFile() throws Exception {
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

        String path = new RenderManager().renderVideo(app, renderer, false, 0,
                new GLVideoFactory(app, frame, false, false, false)).toBlocking().single();

        assertTrue(path.endsWith("PicPlayPost/PicPlayPostVideo.mp4"));
        assertTrue(new File(path).exists());
        assertEquals(-2L, (long) progress.get(progress.size() - 1));
        assertEquals("video/mp4", rows.inserted.get(0).getAsString(MediaStore.Video.Media.MIME_TYPE));
    }
}
