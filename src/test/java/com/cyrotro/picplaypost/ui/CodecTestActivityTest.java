/*
 * Robolectric tests of CodecTestActivity, which imports a video, lists the decoders that can play
 * it and saves the chosen one as a preference. addCodec registers H.264 codecs with the codec-list
 * shadow. pickVideo gives the metadata and extractor shadows a 640x360 track at a content Uri,
 * clicks import, and returns that Uri as the picker's result. The tests check the listed decoders
 * and the saved choice, the refusal of a clip under two seconds, and the handling of a Uri with
 * nothing to read. That last case must show an error, close the progress dialog and restore the
 * default uncaught-exception handler when the screen is destroyed.
 */
package com.cyrotro.picplaypost.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CodecTestActivityTest {

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    /**
     * A content Uri that has data behind it only when pickVideo registers metadata and a track for
     * it.
     */
    private final Uri video = Uri.parse("content://media/external/video/media/7");
    /**
     * Kept in a field so the first test can destroy the same activity that pickVideo opened.
     */
    private ActivityController<CodecTestActivity> controller;

    private static void addCodec(String name, boolean encoder) {
        // The codec info and its capabilities are both marked as encoder or decoder, and each
        // supports 1920x1080 AVC with surface color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /** Opens the screen and picks a 640x360 H.264 video of the given length. */
    private CodecTestActivity pickVideo(String durationMs) throws Exception {
        // The retriever shadow looks metadata up by this DataSource, built from the context and
        // the Uri.
        DataSource source = DataSource.toDataSource(app, video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        // The extractor shadow is keyed by the form of the DataSource that carries a headers map,
        // a separate key from the retriever's.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, video, new HashMap<String, String>()),
                MediaFormat.createVideoFormat("video/avc", 640, 360), new byte[16]);

        controller = Robolectric.buildActivity(CodecTestActivity.class).setup();
        CodecTestActivity activity = controller.get();
        // The import button starts a picker for a result; the next line takes that request.
        activity.findViewById(R.id.btnImportVideo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with the video's Uri, as a gallery would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // Polls for up to 200 x 10 ms = 2 s, idling the main looper each time, until either a
        // toast appears or decoder names are filled in.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null && activity.codecNames.length == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void offersEachDecoderOfTheVideoAndKeepsTheOneUsed() throws Exception {
        // Two decoders and one encoder; only the decoders should be offered.
        addCodec("OMX.vendor.avc.decoder", false);
        addCodec("OMX.google.h264.decoder", false);
        addCodec("OMX.vendor.avc.encoder", true);
        CodecTestActivity activity = pickVideo("5000");

        // The encoder is left out, and the decoders keep the order in which they were added.
        assertArrayEquals(new String[]{"OMX.vendor.avc.decoder", "OMX.google.h264.decoder"}, activity.codecNames);
        assertEquals(2, activity.codecAdapter.getCount());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("preview_codec_fragment"));

        // Position 1 picks the second decoder in the list.
        activity.codecClickListener.onItemClick(null, null, 1, 1);
        shadowOf(getMainLooper()).idle();
        // The use action saves the selected decoder and finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.action_use);
        assertEquals("OMX.google.h264.decoder", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("key_prefered_codec_video_avc", null));
        assertEquals(true, activity.isFinishing());

        // the renderer reports once more after the screen is gone
        Fragment preview = activity.getFragmentManager().findFragmentByTag("preview_codec_fragment");
        controller.pause().stop().destroy();
        // The renderer sits in private fields, so the test reaches it by reflection, after
        // destroy.
        OutputRenderer output = ReflectionHelpers.getField(preview, "outputRenderer");
        IVideoRendererListener renderer = ReflectionHelpers.getField(output.videoRenderer, "listener");
        // The test passes only if these late callbacks return without throwing once the screen is
        // gone.
        renderer.onProgressChanged(1000);
        renderer.onFirstFrameDrawn();
    }

    @Test
    public void aVideoShorterThanTwoSecondsIsRefused() throws Exception {
        // 1500 ms is under the 2000 ms minimum, so the clip is refused.
        pickVideo("1500");
        assertEquals(app.getString(R.string.message_error_open_video_length_2sec), ShadowToast.getTextOfLatestToast());
        // A refused clip leaves no video info stored for testing.
        assertNull(app.getCodecTestingVideoInfo());
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesTheDialogAndLeavingGivesBackTheCrashHandler() throws Exception {
        // The handler in place before the screen opens; the same object must be back after
        // destroy.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<CodecTestActivity> screen = Robolectric.buildActivity(CodecTestActivity.class).setup();
        CodecTestActivity activity = screen.get();
        activity.findViewById(R.id.btnImportVideo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No metadata or track is registered for the Uri in this test.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video)); // nothing to read
        // Waits only for a toast, because no decoder list is expected here.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.message_error_import_photo), ShadowToast.getTextOfLatestToast());
        // The error path must also dismiss the progress dialog it showed.
        assertFalse(activity.progressDialog.isShowing());

        screen.pause().stop().destroy();
        // assertSame requires the very same handler object, not merely an equal one.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
