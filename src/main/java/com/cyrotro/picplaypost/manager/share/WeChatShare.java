/*
 * Puts WeChat into the external-intent sharing flow and reports that it accepts still images, so
 * showShare offers it for image output too.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class WeChatShare extends ExternalIntentShare {

	public WeChatShare(Activity activity, IntentSharingManager manager) {
		super(activity,false,false,ExternalIntentShare.PACKAGE_NAME_WECHAT,"WeChat",manager);
	}
	
	@Override
	public boolean canHandleImage() {
		return true;
	}
}
