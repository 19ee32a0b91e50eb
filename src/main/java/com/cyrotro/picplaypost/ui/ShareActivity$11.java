package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

/**
 * Cancel handler for the install prompt. It does nothing beyond the dialog closing.
 */
class ShareActivity$11 implements DialogInterface.OnClickListener {
    final ShareActivity activity;

    ShareActivity$11(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
