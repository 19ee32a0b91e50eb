/*
 * Shows the privacy policy as a remote web page inside a WebView, with JavaScript enabled and the
 * action bar's up affordance turned on; the page is loaded afresh each time the activity is
 * created.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import co.mixcord.picplaypost.china.R;

public class PrivacyPolicyActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.idPrivacyPolicyActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.appmaker.example/pp/android/PP_en.html");
    }
}
