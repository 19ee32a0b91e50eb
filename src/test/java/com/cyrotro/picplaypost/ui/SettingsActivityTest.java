package com.cyrotro.picplaypost.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import co.mixcord.picplaypost.china.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void webPagesLoadTheirUrls() {
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://www.appmaker.example/help/android/Help_cn.pdf",
                loadedUrl(HelpActivity.class, R.id.webView));
        assertEquals("http://www.studio.example/PicPlayPost_Android/attribution/Attribution_v2.html",
                loadedUrl(AboutThisVersion.class, R.id.webView));
        assertEquals("http://www.appmaker.example/pp/android/PP_en.html",
                loadedUrl(PrivacyPolicyActivity.class, R.id.idPrivacyPolicyActivity));
        assertEquals("http://www.appmaker.example/tos/android/TOS_en.html",
                loadedUrl(TermsOfServiceActivity.class, R.id.idTermsOfService));
    }

    private static String loadedUrl(Class<? extends Activity> page, int webViewId) {
        Activity activity = Robolectric.buildActivity(page).setup().get();
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }
}
