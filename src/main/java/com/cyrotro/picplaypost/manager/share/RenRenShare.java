/*
 * Intent-based share aimed at the RenRen package, with both render flags false, that reports it
 * can handle images.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class RenRenShare extends ExternalIntentShare {

    public RenRenShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_RENREN, "RenRen", intentSharingManager);
    }



    @Override
    public boolean canHandleImage() {
        return true;
    }
}
