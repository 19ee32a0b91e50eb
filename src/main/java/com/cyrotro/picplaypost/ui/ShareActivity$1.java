package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

/**
 * Writes each status string from the view model into the status text. A non-String value fails the
 * cast.
 */
class ShareActivity$1 implements Action1 {
    final ShareActivity activity;

    ShareActivity$1(ShareActivity activity){
        this.activity = activity;
    }

    @Override
    public void call(Object status) {
        setStatusText((String) status);
    }

    public void setStatusText(String status) {
        activity.statusText.setText(status);
    }
}
