package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

/**
 * Shares the file or link through the system chooser, where the user picks a mail app; no package
 * is set, so nothing has to be installed first.
 */
public class Email extends ExternalIntentShare {

    public Email(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, "Email", intentSharingManager);
    }

    @Override
    public boolean isExternalShare() {
        return false;
    }
}
