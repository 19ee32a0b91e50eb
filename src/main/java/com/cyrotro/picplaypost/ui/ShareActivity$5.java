package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;

import com.cyrotro.picplaypost.manager.share.Gallery;

/**
 * The indices follow the options array: 0 is quality, 1 is minimize size, and 2 (cancel) or any
 * other value is ignored.
 */
class ShareActivity$5 implements DialogInterface.OnClickListener {
    final ShareActivity activity;

    ShareActivity$5(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0 || which == 1) {
            boolean minimizeSize = (which == 1);
            activity.viewModel.renderAndShare(new Gallery(activity, minimizeSize));
        }
    }
}
