/*
 * Shows a help document in a WebView by loading the Google Docs viewer with a document URL taken
 * from string resources, with an up button in the action bar. The custom client keeps link
 * navigation inside the same WebView and does nothing on load errors.
 */
package com.cyrotro.picplaypost.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.mixcord.picplaypost.china.R;

public class HelpActivity extends Activity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webView);

        final String url = "https://docs.google.com/gview?embedded=true&url="
                + getText(R.string.help_china_url).toString();

        Log.i("PPP-HelpActivity", "Opening PDF: " + url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps the navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.loadUrl(url);
    }
}
