/*
 * Shows the terms of service by loading a fixed remote page into a WebView, with JavaScript on and
 * the action-bar up arrow shown.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import co.mixcord.picplaypost.china.R;

public class TermsOfServiceActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.idTermsOfService);
        // JavaScript is enabled before the page loads so its scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.appmaker.example/tos/android/TOS_en.html");
    }
}
