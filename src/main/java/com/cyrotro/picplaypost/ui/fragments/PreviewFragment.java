/*
 * Plays a GL preview of the application's current frame instance inside mainContainer, with a seek
 * bar, elapsed and remaining time labels and a play/pause button that hide themselves after a
 * delay. onCreateView binds the views, works out the duration in milliseconds and calls
 * startPreview. startPreview builds a GLSurfaceView, an OutputRenderer with its VideoRenderer, and
 * a progress dialog. Renderer events arrive through RendererListener, which posts ProgressUpdater
 * and FirstFrameHandler to the UI thread. These update the seek bar and labels, cancel the dialog,
 * start playback and notify the host through Callbacks once per preview. The lifecycle methods,
 * the listeners and the control runnables share the flags isPlaying, playbackEnded and
 * previewStartedNotified.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.VideoUtils;

import timber.log.Timber;

/**
 * Fragment that plays a GL preview of the current frame instance, with a seek bar, a play/pause
 * button and auto-hiding controls; the host activity must implement Callbacks.
 */
public class PreviewFragment extends Fragment {
    /**
     * Last position the renderer reported and the total length, both in milliseconds; a
     * currentTimeMs of -2 marks the end of playback.
     */
    long currentTimeMs, durationMs;
    /**
     * When previewReady is true, onCreateView skips startPreview and hides the play button.
     * isPlaying records whether the renderer should be running, and onResume and onPause rely on
     * it.
     */
    boolean previewReady, isPlaying;
    /**
     * Makes sure onPreviewStarted fires at most once per startPreview; whichever of
     * ProgressUpdater or FirstFrameHandler runs first sets it.
     */
    boolean previewStartedNotified = false;
    /**
     * Set when the renderer reports -2. While it is true, toggles and seeks are ignored, and only
     * play or startPreview clears it.
     */
    boolean playbackEnded = false;
    /**
     * Available size in pixels, read from the fragment_width and fragment_height arguments. Both
     * stay 0 without arguments, which makes computeSurfaceSize scale a non-empty frame down to 0.
     */
    private int fragmentWidth, fragmentHeight;
    /**
     * Pixel size of the GL surface and the factor from frame size to surface size, between 0 and
     * 1; computeSurfaceSize sets all three.
     */
    int surfaceWidth, surfaceHeight;
    float scale;
    OutputRenderer outputRenderer;
    ProgressDialog renderingDialog;
    /**
     * The host activity while attached; after onDetach it is the no-op implementation instead.
     */
    Callbacks callbacks;

    // Views below are bound by PreviewFragment$$ViewInjector
    RelativeLayout mainContainer;

    RelativeLayout progressContainer;

    TextView currentText;

    TextView textLeft;

    SeekBar seekBar;

    ImageView playButton;

    /**
     * Any touch shows the controls again. While playing this restarts the 4 s hide timer; while
     * paused it removes the pending hide task so the controls stay up.
     */
    boolean containerTouched(View view, MotionEvent event) {
        if (isPlaying) updatePlayState(PlayState.PLAYING);
        else updatePlayState(PlayState.PAUSED);
        return false;
    }

    /**
     * onDetach installs this, so runnables still queued after detach call empty methods rather
     * than a detached activity.
     */
    private Callbacks noOpCallbacks = new NoOpCallbacks(this);
    GLSurfaceView surfaceView;
    private PPPFrameInstance frameInstance;
    private ApplicationState appState;

    public PreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key reads as 0.
            fragmentWidth = getArguments().getInt("fragment_width");
            fragmentHeight = getArguments().getInt("fragment_height");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_preview, container, false);
        // Fills the view fields below before any of them is used here.
        ButterKnife.inject(this, rootView);

        Timber.tag("PreviewFragment");
        seekBar.setIndeterminate(false);
        // The cast throws unless the application object is an ApplicationState.
        appState = (ApplicationState) getActivity().getApplicationContext();
        frameInstance = appState.getFrameInstance();

        // Loaded video takes priority; otherwise the cached media's time range is used, and with
        // neither durationMs keeps its previous value (0 on a fresh fragment).
        if (frameInstance.hasVideo()) {
            durationMs = (int) RenderingInfoFactory.getTotalDuration(getActivity(), frameInstance);
        } else if (appState.getMediaCache().hasAudio()) {
            if (appState.getMediaCache().getAudioItem().isActive()) {
                // Duration is the trimmed span; for example, trim 2000 to 9500 gives 7500 ms. An
                // inactive audio item leaves durationMs unchanged.
                durationMs = appState.getMediaCache().getAudioItem().getTrimEnd() - appState.getMediaCache().getAudioItem().getTrimStart();
            }
        }
        // Seek bar units are milliseconds, so a progress value is passed straight to seekPreview.
        seekBar.setMax((int) durationMs);
        if (!previewReady) {
            startPreview();
        } else {
            playButton.setVisibility(View.GONE);
        }

        // The back key stops the preview, and returning false lets normal back handling go on.
        rootView.setOnKeyListener(new BackKeyListener(this));

        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        return rootView;
    }

    public void play() {
        // Clears the end flag and runs the starting control sequence. The renderer is started only
        // when both renderer objects exist; otherwise only the flags and controls change.
        playbackEnded = false;
        isPlaying = true;
        updatePlayState(PlayState.JUST_STARTED);
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            outputRenderer.videoRenderer.startPlayback();
        }
    }

    public void pause() {
        // Shows the controls with no hide task. The renderer is paused only if it exists.
        isPlaying = false;
        updatePlayState(PlayState.PAUSED);
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            outputRenderer.videoRenderer.pausePlayback();
        }
    }

    void togglePlayback() {
        // A click after the end of playback is ignored.
        if (!playbackEnded) {
            if (isPlaying) pause();
            else play();
        }
    }

    /**
     * Builds a fresh GL surface, renderer and progress dialog each time, after stopping the renderer
     * of an earlier view; the dialog stays up until the first frame or first progress update
     * cancels it.
     */
    public void startPreview() {
        stopPreview();
        // Reads the frame instance again so the preview shows the current application state.
        frameInstance = appState.getFrameInstance();
        surfaceView = new GLSurfaceView(getActivity());
        // Requests an OpenGL ES 2.0 context.
        surfaceView.setEGLContextClientVersion(2);
        // The video decoders share the surface's EGL context, so a pause must keep it.
        surfaceView.setPreserveEGLContextOnPause(true);
        // Must run before the layout params and GLVideoFactory are built, since they use
        // surfaceWidth, surfaceHeight and scale.
        computeSurfaceSize(frameInstance);
        Timber.d("Surface width : %d height: %d", surfaceWidth, surfaceHeight);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        GLFrameInputInfo inputInfo = new GLVideoFactory(getActivity(), frameInstance, scale).createFrameInputInfo();
        // Reset so the next start notifies the host once more, the play button is enabled again
        // and onResume resumes nothing until the new renderer plays.
        previewStartedNotified = false;
        playbackEnded = false;
        isPlaying = false;
        outputRenderer = new OutputRenderer(inputInfo);
        outputRenderer.previewMode = true;
        // A GLSurfaceView accepts setRenderer only once, which is one reason a new view is built
        // for each preview. The renderer must be set before onResume starts the GL thread.
        surfaceView.setRenderer(outputRenderer);
        surfaceView.onResume();
        outputRenderer.videoRenderer = new VideoRenderer(getActivity());
        // The listener sends progress and first-frame events back to this fragment.
        outputRenderer.videoRenderer.setListener(new RendererListener(this));
        // Index 0 places the surface below the controls already in mainContainer, so the controls
        // draw on top of the video.
        mainContainer.addView(surfaceView, 0, params);
        renderingDialog = new ProgressDialog(getActivity());
        renderingDialog.setIndeterminate(true);
        renderingDialog.setMessage(getResources().getString(R.string.dialog_rendering_video));
        renderingDialog.show();

    }

    Runnable progressUpdater = new ProgressUpdater(this);
    Runnable firstFrameRunnable = new FirstFrameHandler(this);

    /**
     * Fits the frame inside the fragment without enlarging it. For example, a 2000x1000 frame in a
     * 1000x800 fragment gives min(0.5, 0.8) = 0.5, so the surface is 1000x500.
     */
    private void computeSurfaceSize(PPPFrameInstance frameInstance) {
        int frameEditorWidth = frameInstance.getWidth();
        int frameEditorHeight = frameInstance.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A frame that fits in both dimensions is shown at its own size.
        if (fragmentHeight >= frameEditorHeight && fragmentWidth >= frameEditorWidth)
            scale = 1.0f;
        else {
            scale = 0f;
            // Taking the max with 0 keeps the factor from going negative, and the min with 1 caps
            // it at the frame's own size.
            scale = Math.max(Math.min((float) fragmentWidth / frameEditorWidth, (float) fragmentHeight / frameEditorHeight), scale);
            scale = Math.min(1.0f, scale);
        }
        surfaceWidth = (int) (frameEditorWidth * scale);
        surfaceHeight = (int) (frameEditorHeight * scale);
    }

    /**
     * Pending auto-hide task posted on playButton. Each updatePlayState call removes it before
     * deciding whether to post a new one.
     */
    Runnable hideControlsRunnable = null;

    /**
     * JUST_STARTED shows the play icon, switches to pause after 1 s and hides the controls 3 s
     * later. PLAYING shows pause and hides after 4 s. PAUSED leaves the controls visible with no
     * hide task.
     */
    public void updatePlayState(PlayState state) {
        if (hideControlsRunnable != null) {
            playButton.removeCallbacks(hideControlsRunnable);
        }
        if (state == PlayState.JUST_STARTED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            // False tells StartedControlsHider it is on its first run. It must be set before that
            // task runs, because the task unboxes the tag.
            playButton.setTag(false);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new StartedControlsHider(this);
            playButton.postDelayed(hideControlsRunnable, 1000);
        } else if (state == PlayState.PAUSED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else if (state == PlayState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new PlayingControlsHider(this);
            playButton.postDelayed(hideControlsRunnable, 4000);
        }
    }

    /**
     * The surface and a playback that onPause held start again.
     */
    public void onResume() {
        super.onResume();
        surfaceView.onResume();
        if (isPlaying) outputRenderer.videoRenderer.startPlayback();
    }

    /**
     * Pauses the GL thread. isPlaying is left as it is, so onResume knows whether to restart the
     * renderer.
     */
    public void onPause() {
        super.onPause();
        surfaceView.onPause();
        if (isPlaying) outputRenderer.videoRenderer.pausePlayback();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host does not implement Callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = noOpCallbacks;
    }

    public void onDestroy() {
        super.onDestroy();
        // stopPreview can run more than once: from the back key, from startPreview and here.
        stopPreview();
    }

    /**
     * An exception from stopPlayback is printed and swallowed, so the dialog below is still
     * cancelled.
     */
    public void stopPreview() {
        Timber.i("Stopping preview");
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            try {
                outputRenderer.videoRenderer.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (renderingDialog != null && renderingDialog.isShowing()) renderingDialog.cancel();
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement in order to receive event calls.
     */
    public interface Callbacks {
        /**
         * Called when the preview began
         */
        public void onPreviewStarted();

        /**
         * Called when video playback has finished
         */
        public void onPlaybackFinished();
    }

    /**
     * Chooses which icon updatePlayState shows and which hide task it posts.
     */
    public enum PlayState {
        JUST_STARTED, PLAYING, PAUSED;
    }

    /**
     * Callbacks that do nothing on either event.
     */
    static class NoOpCallbacks implements Callbacks {
        final PreviewFragment fragment;

        NoOpCallbacks(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPreviewStarted() {}

        @Override
        public void onPlaybackFinished() {}
    }

    static class BackKeyListener implements View.OnKeyListener {
        final PreviewFragment fragment;

        BackKeyListener(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                fragment.stopPreview();
            }
            return false;
        }
    }

    /**
     * Pauses playback while the user drags. When the drag ends, playback resumes only if it was
     * playing when the drag began.
     */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final PreviewFragment fragment;
        private boolean wasPlayingBeforeSeek;

        SeekBarListener(PreviewFragment fragment) {
            this.fragment = fragment;
            this.wasPlayingBeforeSeek = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {

                // After playback has ended, the dragged position is not applied.
                if (!fragment.playbackEnded) {
                    Timber.d("Seeking to %d", seekBar.getProgress());
                    // The seek is skipped while an earlier one is still running, but playback
                    // still resumes if it was playing.
                    if (fragment.outputRenderer != null && fragment.outputRenderer.videoRenderer != null
                            && !fragment.outputRenderer.videoRenderer.isSeeking()) {
                        fragment.outputRenderer.videoRenderer.seekPreview(seekBar.getProgress());
                    }
                    if (wasPlayingBeforeSeek) fragment.play();
                }
                // The controls are shown in every case, and the hide timer restarts when playing.
                fragment.updatePlayState(fragment.isPlaying ? PlayState.PLAYING : PlayState.PAUSED);
            } catch (Exception e) {
                Timber.e(e, "Failed on stopTrackingTouch");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the auto-hide so the controls stay visible during the drag.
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
            // Only user drags update the labels here. For example, progress 65400 of 120000 ms
            // shows 65 s elapsed and 54 s left, passed negated as -54.
            if (fromUser) {
                int elapsed = (int) (progress / 1000f);
                int left = (int) ((fragment.durationMs - progress) / 1000f);

                String timeString = VideoUtils.formatDuration(elapsed);
                fragment.currentText.setText(timeString);
                timeString = VideoUtils.formatDuration(-left);
                fragment.textLeft.setText(timeString);
            }
        }
    }

    /**
     * Renderer events come off the UI thread, so each hops to it via runOnUiThread; events after
     * detach, with no activity left, are dropped.
     */
    static class RendererListener implements IVideoRendererListener {
        final PreviewFragment fragment;

        RendererListener(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onProgressChanged(long progress) {
            // The position is stored before the hop to the UI thread. A later event can overwrite
            // it before the posted runnable reads it.
            fragment.currentTimeMs = progress;
            Activity activity = fragment.getActivity();
            if (activity != null) activity.runOnUiThread(fragment.progressUpdater);
        }

        @Override
        public void onFirstFrameDrawn() {
            Activity activity = fragment.getActivity();
            if (activity != null) activity.runOnUiThread(fragment.firstFrameRunnable);
        }
    }

    /**
     * Applies the latest renderer position to the controls on the UI thread.
     */
    static class ProgressUpdater implements Runnable {
        final PreviewFragment fragment;

        ProgressUpdater(PreviewFragment fragment) {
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
                // Runs only for positive positions before the end; 0 and negatives other than -2
                // change nothing. For example, 30500 of 60000 ms shows 30 s elapsed and 29 s left.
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
                    // When the dialog is cancelled here, the controls get the same starting
                    // sequence as in FirstFrameHandler.
                    fragment.updatePlayState(PlayState.JUST_STARTED);
                }
                // The host is notified at most once per preview, shared with FirstFrameHandler.
                if (fragment.callbacks != null && !fragment.previewStartedNotified) {
                    fragment.previewStartedNotified = true;
                    fragment.callbacks.onPreviewStarted();
                }
            }
        }
    }

    /**
     * On the first drawn frame, cancels the dialog, notifies the host once, shows the starting
     * controls and starts playback without a click.
     */
    static class FirstFrameHandler implements Runnable {
        final PreviewFragment fragment;

        FirstFrameHandler(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            Timber.i("First frame drawn");
            if (fragment.renderingDialog != null && fragment.renderingDialog.isShowing()) {
                fragment.renderingDialog.cancel();
            }
            if (fragment.callbacks != null && !fragment.previewStartedNotified) {
                // The surface switches to RGBA_8888 only in the branch that notifies the host.
                fragment.surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
                fragment.previewStartedNotified = true;
                fragment.callbacks.onPreviewStarted();
            }
            fragment.updatePlayState(PlayState.JUST_STARTED);
            // isPlaying is set before playback starts so that onPause, onResume and togglePlayback
            // treat it as running.
            fragment.isPlaying = true;
            fragment.outputRenderer.videoRenderer.startPlayback();
        }
    }

    /**
     * Works in two stages. The first run switches to the pause icon, marks the tag and reposts
     * itself for 3 s; the second run restores the play icon and hides the controls.
     * hideControlsRunnable still points to this instance, so updatePlayState can cancel either
     * stage.
     */
    static class StartedControlsHider implements Runnable {
        final PreviewFragment fragment;

        StartedControlsHider(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            boolean tag = (Boolean) fragment.playButton.getTag();
            if (!tag) {
                fragment.playButton.setImageResource(R.drawable.ic_pause);

                fragment.playButton.setTag(true);
                fragment.playButton.postDelayed(this, 3000);
            } else {
                fragment.playButton.setImageResource(R.drawable.ic_play);

                fragment.playButton.setVisibility(View.GONE);
                fragment.progressContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the controls after 4 s of playback and leaves the pause icon set for when they show
     * again.
     */
    static class PlayingControlsHider implements Runnable {
        final PreviewFragment fragment;

        PlayingControlsHider(PreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.playButton.setImageResource(R.drawable.ic_pause);

            fragment.playButton.setVisibility(View.GONE);
            fragment.progressContainer.setVisibility(View.GONE);
        }
    }
}
