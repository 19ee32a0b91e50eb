/*
 * Shows a preview image taken from FrameEditActivity and offers a purchase button that opens the
 * watermark dialog. The preview bitmap is read during onCreate. A one-shot pre-draw listener then
 * stretches it over the image view at that view's measured size on the first frame.
 */
package com.cyrotro.picplaypost.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;

public class WatermarkPersonalizeActivity extends PPPBaseActivity {

	private ApplicationState appState;
	ImageView userImageView;
	int imageHeight;
	int imageWidth;
	Bitmap previewBitmap;
	ImageView purchaseButton;
	
	protected PPPBaseActivity$WatermarkPurchasingListener purchaseListener = new PPPBaseActivity$WatermarkPurchasingListener() {
		@Override
		public void onPurchase() {
		}		
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		// Both layouts must contain the userImage and btn_purchase views, because they are looked
		// up below with no check for null.
		if (tabletSize) {
			setContentView(R.layout.waterpersonalize_activity_tab);			
		} else {
			setContentView(R.layout.activity_waterpersonalize);
		}

	    getActionBar().setDisplayHomeAsUpEnabled(true);

		appState = (ApplicationState) this.getApplicationContext();

		// User image view
		userImageView = (ImageView) findViewById (R.id.userImage);

		userImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {

				// Removing itself first makes the body run on the first draw only, after the view
				// has been measured, so the size read next is real.
				userImageView.getViewTreeObserver().removeOnPreDrawListener(this);

				imageHeight = userImageView.getMeasuredHeight();
				imageWidth = userImageView.getMeasuredWidth();

				// Load and render the preview
				if (previewBitmap != null)
				{
					userImageView.setImageDrawable(null);
					userImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					userImageView.setImageBitmap(previewBitmap);
				}

				return true;
			}
		
		});
		// Assigned after the listener is registered, which still works because onPreDraw cannot
		// run until onCreate has returned and a frame is drawn.
		previewBitmap = loadPreviewBitmap();

		
		// purchaseButton
		purchaseButton = (ImageView) findViewById(R.id.btn_purchase);
		purchaseButton.setOnClickListener(new  View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				showWatermarkDialog(purchaseListener);				
			}			
		});
		
		super.setSelectedIds(new int[] {R.id.adBanner}, true);

	}


	private Bitmap loadPreviewBitmap() {
		return FrameEditActivity.getPreviewBitmap();
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
