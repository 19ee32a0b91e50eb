package com.cyrotro.picplaypost.ui.fragments;

import android.widget.SeekBar;

import com.cyrotro.picplaypost.utils.VideoUtils;

import timber.log.Timber;

/**
 * Pauses playback while the user drags and resumes it afterwards only if it was playing before.
 */
class PreviewFragment$3 implements SeekBar.OnSeekBarChangeListener {
    final PreviewFragment fragment;
    private boolean wasPlayingBeforeSeek;

        PreviewFragment$3(PreviewFragment fragment) {
            this.fragment = fragment;
            this.wasPlayingBeforeSeek = false;
        }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {

          // Once playback has ended, seeking is ignored and only the controls are refreshed.
          if (!fragment.playbackEnded) {
                Timber.d("Seeking to %d", seekBar.getProgress());
                // A seek is skipped while another is still in progress.
                if (fragment.outputRenderer != null && fragment.outputRenderer.videoRenderer != null
                        && !fragment.outputRenderer.videoRenderer.isSeeking()) {
                    fragment.outputRenderer.videoRenderer.seekPreview(seekBar.getProgress());
                }
                if (wasPlayingBeforeSeek) fragment.play();
            }
            fragment.updatePlayState(fragment.isPlaying ? PreviewFragment$PlayState.PLAYING : PreviewFragment$PlayState.PAUSED);
        } catch (Exception e) {
            Timber.e(e, "Failed on stopTrackingTouch");
        }
    }

    /**
     * Cancels the hide timer so the controls stay visible during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (fragment.hideControlsRunnable != null) {
          fragment.playButton.removeCallbacks(fragment.hideControlsRunnable);
        }
        if (fragment.isPlaying) {
            wasPlayingBeforeSeek = true;
            fragment.pause();
        } else {
            wasPlayingBeforeSeek = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // For example progress 75500 with duration 120000 gives elapsed 75 s and 44 s left,
            // the remainder passed negated.
            int elapsed = (int) (progress / 1000f);
            int left = (int) ((fragment.durationMs - progress) / 1000f);

            String timeString = VideoUtils.formatDuration(elapsed);
            fragment.currentText.setText(timeString);
            timeString = VideoUtils.formatDuration(-left);
            fragment.textLeft.setText(timeString);
        }
    }
}
