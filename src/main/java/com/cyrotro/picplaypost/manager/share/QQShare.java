package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

/**
 * Shares media to QQ through an external intent.
 */
public class QQShare extends ExternalIntentShare {

    /**
     * Shares through an explicit intent to the QQ package, so it fails when QQ is not installed.
     */
    public QQShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, PACKAGE_NAME_QQ, "QQ", intentSharingManager);
    }

    @Override
    public boolean canHandleImage() {
        // Declares that QQ accepts images as well as videos.
        return true;
    }
}
