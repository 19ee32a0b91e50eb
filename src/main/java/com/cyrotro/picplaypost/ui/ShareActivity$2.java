/*
 * Receives render progress values from the view model and puts each one on the activity's progress
 * bar.
 */
package com.cyrotro.picplaypost.ui;

import rx.functions.Action1;

class ShareActivity$2 implements Action1 {
    final ShareActivity activity;

    ShareActivity$2(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object progress) {
        onProgress((Integer) progress);
    }

    public void onProgress(Integer progress) {
        activity.progressBar.setProgress(progress);
        // For a non-premium user, the first value above 10 in a render calls onPremiumReset;
        // progressTriggered blocks repeats until the next rendering or idle state clears it.
        if (progress > 10 && (!activity.progressTriggered && !activity.isPremium())) {
            activity.progressTriggered = true;
            activity.onPremiumReset();
        }
    }
}
