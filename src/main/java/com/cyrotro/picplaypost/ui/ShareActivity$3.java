package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

/**
 * Switches the screen between rendering and idle states. True means exporting and false means
 * idle.
 */
class ShareActivity$3 implements Action1 {
    final ShareActivity activity;

    ShareActivity$3(ShareActivity activity){
        this.activity = activity;
    }

    @Override
    public void call(Object reset) {
        onExportingChanged((Boolean) reset);
    }

    public void onExportingChanged(Boolean reset) {
        if (reset)
            activity.showRenderingState();
        else
            activity.showIdleState();
    }
}
