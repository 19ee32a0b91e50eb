/*
 * Exercises PreviewFragment inside FrameEditActivity under Robolectric. Each test puts media or a
 * song into the ApplicationState media cache, then calls openPreview. openPreview picks aspect
 * ratio 0 and frame 1, starts the editor, taps its Preview action and returns the fragment shown
 * in previewContainer. shownPreview reads the editor field that openPreview sets, so it only works
 * after openPreview. Clips exist only as metadata registered with the shadow retriever, while the
 * photo test writes a real PNG. The render thread's work is imitated by calling the output
 * renderer's GL callbacks directly.
 */
package com.cyrotro.picplaypost.ui.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.ui.FrameEditActivity;
import com.cyrotro.picplaypost.utils.FrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    private FrameEditActivity editor;

    private String clip(String name, String durationMs) {
        String path = new File(app.getCacheDir(), name).getAbsolutePath();
        // No file is written: the shadow retriever answers this duration, and the frame below, for
        // the path alone.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        return path;
    }

    /** The editor on a two-slot frame, its Preview action tapped. */
    private PreviewFragment openPreview() {
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(1);
        editor = Robolectric.buildActivity(FrameEditActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // Runs the work the menu click posted to the main looper before the preview fragment is
        // looked up.
        shadowOf(getMainLooper()).idle();
        // Gives null if no preview is shown, and the cast fails if the container holds another
        // fragment.
        return (PreviewFragment) shownPreview();
    }

    private Fragment shownPreview() {
        return editor.getFragmentManager().findFragmentById(R.id.previewContainer);
    }

    @Test
    public void previewLastsAsTheLongestClipAndItsControlsHide() {
        app.getMediaCache().getItems().get(0).setVideo(app, new ImportVideoInfo(), clip("a.mp4", "4000"));
        app.getMediaCache().getItems().get(1).setVideo(app, new ImportVideoInfo(), clip("b.mp4", "6000"));
        PreviewFragment preview = openPreview();
        // The seek bar's range is the longer clip, 6000 ms against 4000.
        assertEquals(6000, preview.seekBar.getMax());

        preview.updatePlayState(PreviewFragment.PlayState.JUST_STARTED);
        // 4.1 s after playback starts, the progress controls have hidden themselves.
        ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, preview.progressContainer.getVisibility());
        // A touch on the main container, with a null event, shows them again.
        preview.containerTouched(preview.mainContainer, null);
        assertEquals(View.VISIBLE, preview.progressContainer.getVisibility());
    }

    @Test
    public void withoutVideoThePreviewLastsTheSongsTrimRange() {
        SongInfo song = new SongInfo();
        song.setFilePath("/music/song.m4a");
        song.setTrimStart(2000);
        song.setTrimEnd(9500);
        app.getMediaCache().getAudioItem().setSong(app, song);
        app.getMediaCache().getAudioItem().setActive(true);
        // The range is the trim span, 9500 - 2000 = 7500 ms.
        assertEquals(7500, openPreview().seekBar.getMax());
    }

    @Test
    public void theSurfaceStartsThePlaybackAndItsEndClosesThePreview() throws Exception {
        File picture = new File(app.getCacheDir(), "p.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        app.getMediaCache().getItems().get(0).setImage(app, picture.getAbsolutePath());
        PreviewFragment preview = openPreview();

        // What the GL thread does: the renderer starts the preview itself, which plays at once;
        // photos alone have nothing to play, so it ends and the editor takes the preview away a
        // second later.
        preview.outputRenderer.onSurfaceCreated(null, null);
        preview.outputRenderer.onDrawFrame(null);
        // Polls up to 500 times at 10 ms, about 5 s, because playback ends on another thread. Each
        // pass idles the main looper so the work that thread posts there runs.
        for (int i = 0; i < 500 && !preview.playbackEnded; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // When playback has ended the preview is still shown, and it is only gone after another
        // 1000 ms of looper time.
        assertSame(preview, shownPreview());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(shownPreview());

        // a late report of the renderer finds no activity
        IVideoRendererListener renderer = ReflectionHelpers.getField(preview.outputRenderer.videoRenderer, "listener");
        renderer.onProgressChanged(-2);
        renderer.onFirstFrameDrawn();
    }

    @Test
    public void aNewViewOfThePreviewStopsTheRendererOfTheOldOne() {
        PreviewFragment preview = openPreview();
        VideoRenderer old = preview.outputRenderer.videoRenderer;
        // commitNow runs the detach and the attach at once, so the fragment's view is torn down
        // and built again within the test.
        editor.getFragmentManager().beginTransaction().detach(preview).commitNow();
        editor.getFragmentManager().beginTransaction().attach(preview).commitNow();
        assertTrue(old.isFinished());
        assertNotSame(old, preview.outputRenderer.videoRenderer);
    }
}
