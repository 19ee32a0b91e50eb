package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

/**
 * OK handler for the simpler missing-app notice. It only closes the dialog.
 */
class ShareActivity$10 implements DialogInterface.OnClickListener {
    final ShareActivity activity;

    ShareActivity$10(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
