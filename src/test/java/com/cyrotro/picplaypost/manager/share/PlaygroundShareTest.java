/*
 * Robolectric tests of the share classes that upload through Playground, run against a local
 * StubServer. The server starts once for the class, and its client properties are copied into
 * system properties before any test runs. video() writes a file of 50,000 zero bytes and registers
 * 32x32 metadata and one frame for its path with the retriever shadow. The tests cover a finished
 * anonymous upload read back from the returned page, a refused Twitter sign-in, the Facebook photo
 * path through a chooser, a file with no media store row, a failed save, and cancelling an upload
 * from the first progress report.
 */
package com.cyrotro.picplaypost.manager.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.ui.MediaStoreFake;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;
import rx.observers.TestSubscriber;
import rx.subjects.PublishSubject;
import stubserver.StubServer;

/** Job 6: the Playground upload behind the Facebook, Twitter and anonymous shares. */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundShareTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs before any test, so every Share built below sees these properties; the
        // properties stay set for the rest of the JVM.
        for (Map.Entry<String, String> p : StubServer.clientProperties(StubServer.start(0)).entrySet()) {
            System.setProperty(p.getKey(), p.getValue());
        }
    }

    private static File video(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "share.mp4");
        FileOutputStream out = new FileOutputStream(file);
        // 50,000 zero bytes; the same count is expected back from the server at the end of the
        // upload test.
        out.write(new byte[50000]);
        out.close();
        // Metadata is keyed by the file's path, so code that reads this path gets a 32x32 video
        // with duration 0.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // A frame at time 0 gives a frame grab on this path a 32x32 bitmap to return.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        return file;
    }

    @Test
    public void anonymousUploadPutsTheFilesAndGivesThePageUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File video = video(activity);
        Share sms = new SMSShare(activity, PicPlayPostModule.getInstance().getPlayground(), new IntentSharingManager());
        final List<Integer> progress = new ArrayList<>();
        PublishSubject<Integer> progressSubject = PublishSubject.create();
        // Records each progress value in the order it is emitted, for the ordering checks at the
        // end.
        progressSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer p) {
                progress.add(p);
            }
        });
        Map<String, Object> meta = new HashMap<>();
        meta.put("Share Type", "MMS");

        // single() blocks until the observable completes and fails unless it emitted exactly one
        // value, the page URL.
        String page = sms.prepareVideo(video.getPath(), meta, progressSubject).toBlocking().single();

        // Fetches "<page>/video" from the server; getting 50,000 bytes back shows that the whole
        // file was uploaded.
        byte[] uploaded = new OkHttpClient().newCall(new Request.Builder().url(page + "/video").build())
                .execute().body().bytes();
        assertEquals(50000, uploaded.length);
        // Fails with an index error if no progress was reported, and otherwise requires the last
        // report to be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Each value must be no smaller than the one before it and at most 100: [0, 40, 100]
        // passes, while [0, 60, 40] fails at index 2.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i - 1) <= progress.get(i) && progress.get(i) <= 100);
        }
    }

    @Test
    public void twitterSignInIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Share twitter = new TwitterShare(activity, PicPlayPostModule.getInstance().getPlayground());
        try {
            // The SDK error surfaces from the blocking call wrapped in a RuntimeException, so the
            // test checks the cause.
            twitter.prepareVideo(video(activity).getPath(), new HashMap<String, Object>(), PublishSubject.<Integer>create())
                    .toBlocking().single();
        } catch (RuntimeException e) {
            // The cast fails if the cause is any other exception type, which also fails the test.
            assertEquals("Unable to perform action", ((FlambeSDKException) e.getCause()).getLocalizedMessage(activity));
            return;
        }
        // Reached only when prepareVideo returned a value instead of failing.
        throw new AssertionError("Twitter sign-in went through");
    }

    @Test
    public void facebookPhotoFallbackSendsAFileUriAndReportsEachShare() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same zero-byte file serves as the photo; only its path and file Uri matter here.
        File photo = video(activity);
        FacebookShare facebook = new FacebookShare(activity, null, PicPlayPostModule.getInstance().getPlayground());
        // Two rounds on one FacebookShare, each with a fresh event list, require every share to
        // report exactly one SHARED.
        for (int i = 0; i < 2; i++) {
            final List<Share.Event> events = new ArrayList<>();
            facebook.shareImage(photo.getPath()).subscribe(events::add);
            // The share starts a chooser for a result; the real send intent is inside it under
            // EXTRA_INTENT.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
            // Returns RESULT_OK with request code 4 to the share, which must then emit SHARED to
            // this round's subscriber.
            facebook.onActivityResult(4, Activity.RESULT_OK, null);
            assertEquals(Collections.singletonList(Share.Event.SHARED), events);
        }
    }

    @Test
    public void aFileMissingFromTheMediaStoreIsReportedAsMissing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers MediaStoreFake as the media store provider, so the lookup for this path goes
        // through it.
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        try {
            new IntentSharingManager().shareImageFile(activity, "/sdcard/none.jpg", new Intent(Intent.ACTION_SEND), null)
                    .toBlocking().single();
        } catch (RuntimeException e) {
            // The blocking call wraps the failure, and the cause must be FileNotFoundException;
            // the message shows the actual exception.
            assertTrue(String.valueOf(e), e.getCause() instanceof FileNotFoundException);
            return;
        }
        throw new AssertionError("the missing file was shared");
    }

    @Test
    public void aFailedWriteEndsTheSaveWithTheErrorAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InstagramShare instagram = new InstagramShare(activity, new IntentSharingManager(), null);
        TestSubscriber<String> saved = new TestSubscriber<>();
        // The "none" directory does not exist, so the write fails; unsafeSubscribe skips the
        // SafeSubscriber wrapper, so TestSubscriber records exactly the events the observable
        // emits.
        instagram.save(new byte[10], new File(activity.getCacheDir(), "none/clip.mp4").getPath()).unsafeSubscribe(saved);
        // Exactly one error, with no value and no completion, either before or after it.
        assertEquals(1, saved.getOnErrorEvents().size());
        assertEquals(0, saved.getOnNextEvents().size());
        assertEquals(0, saved.getOnCompletedEvents().size());
    }

    @Test
    public void cancelStopsTheUpload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Playground playground = PicPlayPostModule.getInstance().getPlayground();
        Share sms = new SMSShare(activity, playground, new IntentSharingManager());
        PublishSubject<Integer> progress = PublishSubject.create();
        // first() runs the action only for the first progress value and then unsubscribes, so
        // cancelUpload is called once.
        progress.first().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer p) {
                // Cancels through the same Playground instance that was passed to SMSShare, so it
                // reaches the running upload.
                playground.getActiveSession().cancelUpload();
            }
        });
        try {
            sms.prepareVideo(video(activity).getPath(), new HashMap<String, Object>(), progress).toBlocking().single();
        } catch (RuntimeException e) {
            // The cancellation reaches the caller as the cause of the blocking call's
            // RuntimeException, with the message "Canceled".
            assertEquals("Canceled", e.getCause().getMessage());
            return;
        }
        throw new AssertionError("the upload was not cancelled");
    }
}
