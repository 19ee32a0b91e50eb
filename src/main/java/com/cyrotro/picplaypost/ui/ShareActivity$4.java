package com.cyrotro.picplaypost.ui;

import android.widget.Toast;

import rx.functions.Action1;

/**
 * Shows each error string from the view model as a long toast.
 */
class ShareActivity$4 implements Action1 {
    final ShareActivity activity;

    ShareActivity$4(ShareActivity activity){
        this.activity = activity;
    }

    @Override
    public void call(Object errorMessage) {
        showError((String)errorMessage);
    }

    public void showError(String errorMessage) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
    }
}
