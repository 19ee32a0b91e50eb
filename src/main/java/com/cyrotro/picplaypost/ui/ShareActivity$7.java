package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

/**
 * Yes on the cancel prompt cancels the render and also any upload in the playground's active
 * session.
 */
class ShareActivity$7 implements DialogInterface.OnClickListener {
    final ShareActivity activity;

    ShareActivity$7(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.viewModel.cancel();
        // Fetched twice. A null active session means there is no upload to cancel.
        if (activity.playground.getActiveSession() != null) {
            activity.playground.getActiveSession().cancelUpload();
        }
    }
}
