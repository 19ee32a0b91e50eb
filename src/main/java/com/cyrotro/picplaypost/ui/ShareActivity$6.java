package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

/**
 * No on the cancel prompt resumes the paused render.
 */
class ShareActivity$6 implements DialogInterface.OnClickListener {
    final ShareActivity activity;

    ShareActivity$6(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.viewModel.resume();
    }
}
