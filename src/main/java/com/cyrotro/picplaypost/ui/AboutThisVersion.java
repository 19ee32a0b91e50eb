/*
 * Shows a fixed remote attribution page in a WebView under an up-enabled action bar, then hands
 * the ad banner view id to the base activity's setSelectedIds.
 */
package com.cyrotro.picplaypost.ui;

import android.os.Bundle;
import android.webkit.WebView;

import co.mixcord.picplaypost.china.R;

public class AboutThisVersion extends PPPBaseActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.aboutthisversion);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		webView = (WebView)findViewById(R.id.webView);
		
		webView.loadUrl("http://www.studio.example/PicPlayPost_Android/attribution/Attribution_v2.html");
		
		// Ad banner
		
		super.setSelectedIds(new int[] {R.id.adBanner}, true);
		
	}
	
}
