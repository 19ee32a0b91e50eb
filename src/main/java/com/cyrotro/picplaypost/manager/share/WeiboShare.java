/*
 * Puts Weibo's package into the external-intent sharing flow and reports that it accepts still
 * images, so showShare offers it for image output too.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class WeiboShare extends ExternalIntentShare {

	public WeiboShare(Activity activity, IntentSharingManager manager) {
		super(activity,false,false,ExternalIntentShare.PACKAGE_NAME_SINAWEIBO,"Wiebo",manager);		
	}
	
	@Override
	public boolean canHandleImage() {
		return true;
	}
}
