package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;

import timber.log.Timber;

/**
 * Fragment that plays a GL preview of the current frame instance, with a seek bar, a play/pause
 * button and auto-hiding controls; the host activity must implement PreviewFragment$Callbacks.
 */
public class PreviewFragment extends Fragment {
    long currentTimeMs, durationMs;
    boolean previewReady, isPlaying;
    boolean previewStartedNotified = false;
    boolean playbackEnded = false;
    private int fragmentWidth, fragmentHeight;
    int surfaceWidth, surfaceHeight;
    float scale;
    OutputRenderer outputRenderer;
    ProgressDialog renderingDialog;
    PreviewFragment$Callbacks callbacks;

    // Views below are bound by PreviewFragment$$ViewInjector
    RelativeLayout mainContainer;

    RelativeLayout progressContainer;

    TextView currentText;

    TextView textLeft;

    SeekBar seekBar;

    ImageView playButton;

    /**
     * A touch on the container only re-shows the controls for the current state; returning false
     * leaves the event unconsumed.
     */
    boolean containerTouched(View view, MotionEvent event) {
        if (isPlaying) updatePlayState(PreviewFragment$PlayState.PLAYING);
        else updatePlayState(PreviewFragment$PlayState.PAUSED);
        return false;
    }

    /**
     * Installed on detach so later renderer callbacks never reach a detached activity.
     */
    private PreviewFragment$Callbacks noOpCallbacks = new PreviewFragment$1(this);
    GLSurfaceView surfaceView;
    private PPPFrameInstance frameInstance;
    private ApplicationState appState;

    public PreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both sizes stay 0, which drives the scale below to 0 and gives a
        // zero-sized surface.
        if (getArguments() != null) {
            fragmentWidth = getArguments().getInt("fragment_width");
            fragmentHeight = getArguments().getInt("fragment_height");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_preview, container, false);
        ButterKnife.inject(this, rootView);

        Timber.tag("PreviewFragment");
        seekBar.setIndeterminate(false);
        appState = (ApplicationState) getActivity().getApplicationContext();
        frameInstance = appState.getFrameInstance();

        // Loaded video takes priority; otherwise the cached media's time range is used, and with
        // neither durationMs keeps its previous value (0 on a fresh fragment).
        if (frameInstance.hasVideo()) {
            durationMs = (int) RenderingInfoFactory.getTotalDuration(getActivity(), frameInstance);
        } else if (appState.getMediaCache().hasAudio()) {
            if (appState.getMediaCache().getAudioItem().isActive()) {
                durationMs = appState.getMediaCache().getAudioItem().getTrimEnd() - appState.getMediaCache().getAudioItem().getTrimStart();
            }
        }
        // The seek bar works in milliseconds, so progress and renderer positions share one unit.
        seekBar.setMax((int) durationMs);
        // If the preview already started, only the play button is hidden rather than building a
        // second surface.
        if (!previewReady) {
            startPreview();
        } else {
            playButton.setVisibility(View.GONE);
        }

        rootView.setOnKeyListener(new PreviewFragment$2(this));

        seekBar.setOnSeekBarChangeListener(new PreviewFragment$3(this));
        return rootView;
    }

    public void play() {
        playbackEnded = false;
        isPlaying = true;
        updatePlayState(PreviewFragment$PlayState.JUST_STARTED);
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            outputRenderer.videoRenderer.startPlayback();
        }
    }

    public void pause() {
        isPlaying = false;
        updatePlayState(PreviewFragment$PlayState.PAUSED);
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            outputRenderer.videoRenderer.pausePlayback();
        }
    }

    void togglePlayback() {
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
        frameInstance = appState.getFrameInstance();
        surfaceView = new GLSurfaceView(getActivity());
        // The renderer needs an OpenGL ES 2.0 context, and this must be set before setRenderer.
        surfaceView.setEGLContextClientVersion(2);
        // The video decoders share the surface's EGL context, so a pause must keep it.
        surfaceView.setPreserveEGLContextOnPause(true);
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
        surfaceView.setRenderer(outputRenderer);
        surfaceView.onResume();
        outputRenderer.videoRenderer = new VideoRenderer(getActivity());
        outputRenderer.videoRenderer.setListener(new PreviewFragment$4(this));
        // Index 0 places the surface beneath the controls already in the container.
        mainContainer.addView(surfaceView, 0, params);
        renderingDialog = new ProgressDialog(getActivity());
        renderingDialog.setIndeterminate(true);
        renderingDialog.setMessage(getResources().getString(R.string.dialog_rendering_video));
        renderingDialog.show();

    }

    Runnable progressUpdater = new PreviewFragment$5(this);
    Runnable firstFrameRunnable = new PreviewFragment$6(this);

    /**
     * Scales the frame down to fit the fragment, never up; for example 1080x1920 in 540x800 gives
     * min(0.5, 0.4167) = 0.4167 and a 450x800 surface.
     */
    private void computeSurfaceSize(PPPFrameInstance frameInstance) {
        int frameEditorWidth = frameInstance.getWidth();
        int frameEditorHeight = frameInstance.getHeight();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (fragmentHeight >= frameEditorHeight && fragmentWidth >= frameEditorWidth)
            scale = 1.0f;
        else {
            // Starting from 0 clamps a negative ratio to 0; the outer min caps the scale at 1.
            scale = 0f;
            scale = Math.max(Math.min((float) fragmentWidth / frameEditorWidth, (float) fragmentHeight / frameEditorHeight), scale);
            scale = Math.min(1.0f, scale);
        }
        surfaceWidth = (int) (frameEditorWidth * scale);
        surfaceHeight = (int) (frameEditorHeight * scale);
    }

    Runnable hideControlsRunnable = null;

    /**
     * Any pending hide task is cancelled first so an older timer cannot hide controls shown for a
     * new state.
     */
    public void updatePlayState(PreviewFragment$PlayState state) {
        if (hideControlsRunnable != null) {
            playButton.removeCallbacks(hideControlsRunnable);
        }
        // JUST_STARTED shows the play icon, flips to pause after 1 s and hides after a further 3
        // s; the tag records which step ran.
        if (state == PreviewFragment$PlayState.JUST_STARTED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            playButton.setTag(false);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new PreviewFragment$7(this);
            playButton.postDelayed(hideControlsRunnable, 1000);
        } else if (state == PreviewFragment$PlayState.PAUSED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else if (state == PreviewFragment$PlayState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new PreviewFragment$8(this);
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

    public void onPause() {
        super.onPause();
        surfaceView.onPause();
        if (isPlaying) outputRenderer.videoRenderer.pausePlayback();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time instead of on the first callback.
        if (!(activity instanceof PreviewFragment$Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        callbacks = (PreviewFragment$Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = noOpCallbacks;
    }

    public void onDestroy() {
        super.onDestroy();
        stopPreview();
    }

    /**
     * Stop errors are only logged, so teardown still reaches the dialog cancel.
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
}
