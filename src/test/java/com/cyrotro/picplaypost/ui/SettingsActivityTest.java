/*
 * Drives the settings screen under Robolectric. Each row should start its screen or open its
 * profile link, and the up item should finish the activity. The feedback row asks a question
 * first, then sends the mail with or without the zipped log. Each web page screen should hand its
 * address to its WebView.
 */
package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void rowsOpenTheirScreensAndUpReturns() {
        // MainActivityTest opens this screen from the menu
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(settings);
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.txVersion)).getText().toString());

        // The two arrays run in parallel: clicking rows[i] must start screens[i], so their order
        // has to match.
        int[] rows = {R.id.txToS, R.id.txPP, R.id.txAbout, R.id.txHelp, R.id.txCodec};
        Class<?>[] screens = {TermsOfServiceActivity.class, PrivacyPolicyActivity.class, AboutThisVersion.class,
                HelpActivity.class, CodecTestActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass sees only what
            // its own click started.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.txRenRen).performClick();
        // The link rows are checked by the data URI of the started intent, not by a component.
        assertEquals(Uri.parse("http://www.renren.com/000000000/"), shadow.getNextStartedActivity().getData());
        settings.findViewById(R.id.txWeibo).performClick();
        assertEquals(Uri.parse("http://www.weibo.com/u/0000000000/"), shadow.getNextStartedActivity().getData());

        // The up item is android.R.id.home; handling it should leave the activity finishing.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackSendsTheMailWithTheZippedLogWhenAsked() throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(settings);

        settings.findViewById(R.id.txEmail).performClick();
        // Answering No sends the mail at once, with no log attached.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the click posted, so the mail intent has been
        // started by the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@picplaypost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));

        // Yes: the log is collected in the background (no logcat on this JVM, so no zip), and the mail still goes.
        settings.findViewById(R.id.txEmail).performClick();
        // Answering Yes starts the log collection off the main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mail = null;
        // The loop polls up to 100 times, 50 ms apart (about 5 s). It idles the looper on each
        // pass so that a result posted back from the background work is delivered.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            mail = shadow.getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The progress dialog shown during collection must be dismissed once the mail has gone.
        assertFalse(settings.logProgressDialog.isShowing());

        // Calling the result handler directly with a .gz path shows that a real log path is
        // attached as a file: URI in EXTRA_STREAM.
        new SettingsActivity.GetLogsAsyncTask(settings, settings).handleLogsResult("/sdcard/PicPlayPost/picplaypost.log.gz");
        mail = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("file:///sdcard/PicPlayPost/picplaypost.log.gz"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void webPagesLoadTheirUrls() {
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://www.appmaker.example/help/android/Help_cn.pdf",
                loadedUrl(HelpActivity.class, R.id.webView));
        assertEquals("http://www.studio.example/PicPlayPost_Android/attribution/Attribution_v2.html",
                loadedUrl(AboutThisVersion.class, R.id.webView));
        assertEquals("https://www.appmaker.example/pp/android/PP_en.html",
                loadedUrl(PrivacyPolicyActivity.class, R.id.idPrivacyPolicyActivity));
        assertEquals("https://www.appmaker.example/tos/android/TOS_en.html",
                loadedUrl(TermsOfServiceActivity.class, R.id.idTermsOfService));
    }

    /**
     * Builds the page through setup, then reads the last URL its WebView was asked to load through
     * the WebView shadow.
     */
    private static String loadedUrl(Class<? extends Activity> page, int webViewId) {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }
}
