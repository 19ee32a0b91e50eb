/*
 * Drives the share screen under Robolectric over a project whose first two slots hold solid-colour
 * PNGs. A stub HTTP server is started once per class, and its client settings are copied into
 * system properties. Before each test, a fresh MediaStoreFake is registered for the media
 * authority, so every render the screen saves shows up in its paths list. The tests click share
 * targets and poll the main looper with waitFor while the work runs off the main thread. They then
 * check the started intents, dialogs, toasts and stored rows, including that a second target
 * reuses the first render.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.chinasdk.sina_weibo.SinaWeiboApi;
import com.cyrotro.chinasdk.sina_weibo.ui.AuthCodeActivity;
import com.cyrotro.picplaypost.bo.SongInfo;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.FrameUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The share screen over a project of two photo slots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /**
     * Every share target button; the first test checks that each is enabled once the screen opens.
     */
    private static final int[] BUTTONS = {R.id.btnGallery, R.id.btnEmail, R.id.btnSMS, R.id.btnRenRen,
            R.id.btnSinaWeibo, R.id.btnQQ, R.id.btnWeChat};

    private final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
    /**
     * A new fake is registered before each test, so its row counts cover that test only.
     */
    private MediaStoreFake mediaStore;
    private ShareActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each client property of the started stub server becomes a JVM system property, once for
        // the whole class.
        for (Map.Entry<String, String> p : StubServer.clientProperties(StubServer.start(0)).entrySet()) {
            System.setProperty(p.getKey(), p.getValue());
        }
    }

    @Before
    public void twoPhotoProject() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the screen's media inserts and queries to
        // this fake.
        mediaStore = Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        app.getMediaCache().getItems().get(0).setImage(app, photo("a.png", Color.GREEN));
        app.getMediaCache().getItems().get(1).setImage(app, photo("b.png", Color.RED));
        app.setCurrentAspectRatio(FrameUtils.getAspectRatioAt(app, 0));
        app.setCurrentFrameIndex(1);
    }

    /**
     * Writes a 64x64 PNG of one colour into the cache directory and returns its absolute path. The
     * video test also uses it to create the song file.
     */
    private String photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    private void open() {
        activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    /**
     * Idling after the click lets posted main-thread work, such as showing a dialog, finish before
     * the test asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition first, then idles and sleeps 10 ms between checks. The test fails with
     * "timed out" after 6000 tries (about 60 s).
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 6000);
            idle();
            Thread.sleep(10);
        }
    }

    /** The next activity the share screen starts, once the share has got that far. */
    private Intent started() throws Exception {
        // A one-element array lets the anonymous Callable pass the intent out, because captured
        // locals must be effectively final.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This consumes the intent, so a later call to started() waits for the next one.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * The screen counts as idle again when the progress bar is hidden and the QQ button is enabled
     * once more.
     */
    private boolean idleState() {
        return activity.progressBar.getVisibility() == View.INVISIBLE && activity.findViewById(R.id.btnQQ).isEnabled();
    }

    /**
     * Registers a bare package with the shadow package manager, so the screen finds that app
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere, which may be left over from an earlier
        // step.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void pausedShareWaitsForTheAnswerAndTheNextTargetReusesTheRender() throws Exception {
        // With QQ and WeChat installed, their buttons go on to share instead of offering an
        // install, as happens for QQ in the email test.
        install("com.tencent.mobileqq");
        install("com.tencent.mm");
        open();
        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).isEnabled());
        }

        // Pressing cancel right after the QQ click brings up the confirmation while the render
        // keeps going, until one row is inserted.
        activity.findViewById(R.id.btnQQ).performClick();
        activity.onCancelButtonClicked(activity.cancelText);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mediaStore.paths.size() == 1;
            }
        });
        // Once the render is stored, the share must still be held behind the question: progress
        // visible, status "Rendering image", other targets disabled, nothing started.
        Thread.sleep(200);
        idle();
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertTrue(activity.statusText.getText().toString().startsWith("Rendering image"));
        assertFalse(activity.findViewById(R.id.btnWeChat).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Answering No resumes the share, and QQ receives the URI of row 1.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent qq = started();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("content://media/external/images/media/1", qq.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        waitFor(this::idleState);

        click(R.id.btnWeChat);
        Intent weChat = started();
        assertEquals("com.tencent.mm", weChat.getPackage());
        // The WeChat share sends the same stream URI, and the row count stays at 1, so the earlier
        // render is reused rather than made again.
        assertEquals(qq.getParcelableExtra(Intent.EXTRA_STREAM), weChat.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, mediaStore.paths.size());

        // Yes stops the share: nothing is started.
        activity.findViewById(R.id.btnWeChat).performClick();
        activity.onCancelButtonClicked(activity.cancelText);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A fixed wait plus an idle gives the stopped share time to settle before the test checks
        // that the screen is idle and nothing was started.
        Thread.sleep(300);
        idle();
        assertTrue(idleState());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedStateKeepsTheViewHierarchy() {
        Bundle state = new Bundle();
        Robolectric.buildActivity(ShareActivity.class).setup().saveInstanceState(state);
        // android:viewHierarchyState is the key under which the framework saves view state into
        // the activity bundle.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void videoProjectDisablesRenRenAndSmsAndAsksTheGalleryQuality() throws Exception {
        // A song trimmed to 3000 ms with an active audio item turns the project into a video.
        SongInfo song = new SongInfo();
        song.setFilePath(photo("song.mp3", Color.BLACK));
        song.setTrimEnd(3000);
        app.getMediaCache().setSong(app, song);
        app.getMediaCache().getAudioItem().setActive(true);
        open();

        assertFalse(activity.findViewById(R.id.btnRenRen).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSMS).isEnabled());
        assertTrue(activity.findViewById(R.id.btnEmail).isEnabled());
        click(R.id.btnGallery);
        // For a video, the gallery asks for a quality from a three-item list whose second entry is
        // "Minimize size".
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        assertEquals("Minimize size", dialog().getListView().getAdapter().getItem(1));
    }

    @Test
    public void galleryRendersIntoThePublicAlbum() throws Exception {
        open();
        click(R.id.btnGallery);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Saved to the gallery".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The first inserted row's DATA path is the saved render, which must be non-empty and lie
        // under external storage.
        File saved = new File(mediaStore.paths.get(0));
        assertTrue(saved.length() > 0);
        assertTrue(saved.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void emailOpensTheChooserAndMissingAppsAreReported() throws Exception {
        open();
        click(R.id.btnEmail);
        // Email wraps the ACTION_SEND intent in a chooser, and the inner intent carries the URI of
        // row 1.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://media/external/images/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        waitFor(this::idleState);

        // QQ is not installed in this test, so its button offers an Install dialog instead of
        // sharing.
        click(R.id.btnQQ);
        assertEquals("Install", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("QQ is not installed"));
        click(R.id.btnSinaWeibo);
        assertEquals("WeiboSina is not installed on this device.", shadowOf(dialog()).getMessage().toString());
        // The Weibo dialog hides its negative button.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The missing apps added no rows: the only render is the one the email share made.
        assertEquals(1, mediaStore.paths.size());
    }

    @Test
    public void renRenSignsInAnonymouslyAndPostsThePhotoThroughTheApp() throws Exception {
        open();
        click(R.id.btnRenRen);
        // The test waits until the RenRen dialog is up; by then the preferences "User" entry must
        // mention anonymous.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && "RenRen".equals(shadowOf(dialog()).getTitle().toString());
            }
        });
        assertTrue(activity.getPreferences(0).getString("User", "").contains("anonymous"));

        // Confirming the dialog sends the photo to the RenRen app with the #picplaypost text.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent post = started();
        assertEquals("com.renren.xiaonei.android", post.getPackage());
        assertEquals("#picplaypost", post.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://media/external/images/media/1", post.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        waitFor(this::idleState);
        // The "Shared" toast uses a custom view, so its text is read from R.id.text.
        assertEquals("Shared", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        boolean tracked = false;
        // Scans Robolectric's captured log for the tracking message of the finished share.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            tracked |= item.msg.equals("RenRen was SHARED");
        }
        assertTrue(tracked);
    }

    @Test
    public void sinaWeiboSignsInThroughOAuthThenSendsThePhoto() throws Exception {
        install("com.sina.weibo");
        open();
        click(R.id.btnSinaWeibo);
        Intent signIn = started();
        // With Weibo installed and no token yet, the button first starts the OAuth sign-in screen.
        assertEquals(AuthCodeActivity.class.getName(), signIn.getComponent().getClassName());

        final AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, signIn).setup().get();
        WebView page = (WebView) shadowOf(auth).getContentView();
        OkHttpClient browser = new OkHttpClient();
        // Redirects are not followed, so the Location header of the stub server's answer can be
        // read.
        browser.setFollowRedirects(false);
        String redirect = browser.newCall(new Request.Builder().url(shadowOf(page).getLastLoadedUrl()).build())
                .execute().header("Location");
        // The redirect is fed to the page's WebViewClient as if the WebView had navigated there,
        // which lets the sign-in finish.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertFalse(new SinaWeiboApi().isAccessTokenExpired(app));

        // The sign-in result is handed to the share screen directly, since nothing delivers it
        // between the two built activities.
        activity.onActivityResult(505, Activity.RESULT_OK, null);
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.sina.weibo", send.getPackage());
        // Weibo receives a URI whose path is the rendered file itself, not the media row.
        assertEquals(mediaStore.paths.get(0), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // The token is still good: the next share goes to Weibo without signing in again.
        waitFor(this::idleState);
        click(R.id.btnSinaWeibo);
        assertEquals("com.sina.weibo", started().getPackage());
    }
}
