package com.cyrotro.picplaypost.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.utils.StoreUtils;

/**
 * Install handler. It opens a store URL built from the missing target's package name. An
 * ACTION_VIEW intent with no app to handle it would throw.
 */
class ShareActivity$12 implements DialogInterface.OnClickListener {
    final ShareActivity activity;
    final Share share;

    ShareActivity$12(ShareActivity activity, Share share) {
        this.activity = activity;
        this.share = share;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(StoreUtils.getAmazonUrl(share.getPackageName()))));
    }
}
