package com.cyrotro.picplaypost.ui.fragments;

import com.cyrotro.picplaypost.utils.VideoUtils;

import timber.log.Timber;

/**
 * Runs on the UI thread for each renderer progress report.
 */
class PreviewFragment$5 implements Runnable {
    final PreviewFragment fragment;

    PreviewFragment$5(PreviewFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        Timber.d("Current video ms: %d", fragment.currentTimeMs);
        // A position of -2 marks the end of playback: seeking is frozen and the host is told one
        // second later, without holding the UI thread meanwhile.
        if (fragment.currentTimeMs == -2) {
            fragment.playbackEnded = true;
            fragment.playButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fragment.callbacks != null) fragment.callbacks.onPlaybackFinished();
                }
            }, 1000);

        } else if (fragment.currentTimeMs > 0 && !fragment.playbackEnded) {
            fragment.seekBar.setProgress((int) fragment.currentTimeMs);
            int elapsed = (int) (fragment.currentTimeMs / 1000f);
            int left = (int) ((fragment.durationMs - fragment.currentTimeMs) / 1000f);
            String timeString = VideoUtils.formatDuration(elapsed);
            fragment.currentText.setText(timeString);
            timeString = VideoUtils.formatDuration(-left);
            fragment.textLeft.setText(timeString);

            // Also dismisses the dialog here in case the first-frame callback has not done so
             if (fragment.renderingDialog != null && fragment.renderingDialog.isShowing()) {
                fragment.renderingDialog.cancel();
                fragment.updatePlayState(PreviewFragment$PlayState.JUST_STARTED);
            }
             // previewStartedNotified keeps onPreviewStarted to a single call shared with the
             // first-frame handler.
             if (fragment.callbacks != null && !fragment.previewStartedNotified) {
                 fragment.previewStartedNotified = true;
                 fragment.callbacks.onPreviewStarted();
             }
        }
    }
}
