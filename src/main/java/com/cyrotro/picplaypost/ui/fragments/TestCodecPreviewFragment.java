/*
 * Plays the codec-testing video held in application state inside a GL surface sized to fit the
 * fragment's argument dimensions. An OutputRenderer in preview mode, with a VideoRenderer
 * attached, decodes the video. The renderer thread reports progress and the first frame through a
 * listener, which posts work to the UI thread to update the seek bar, the time labels, the play
 * button and the rendering dialog. The first frame dismisses the dialog, notifies the host once
 * and starts playback. The host activity must implement Callbacks, and onCreate must read the
 * arguments before onCreateView, because computeSurfaceSize relies on them.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.ImportVideoInfo;
import com.cyrotro.picplaypost.rendering.OutputRenderer;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.VideoUtils;

public class TestCodecPreviewFragment extends Fragment {
    GLSurfaceView glSurfaceView;
    /**
     * Pixel size given to the GL surface and to the renderer output; computeSurfaceSize sets both
     * from the trimmed video size times scale.
     */
    int surfaceWidth, surfaceHeight;
    /**
     * Ranges over 0 to 1; the video is only ever shrunk to fit, never enlarged.
     */
    float scale;
    private ApplicationState appState;
    private RelativeLayout mainContainer;

    RelativeLayout progressContainer;
    TextView currentTimeText;
    TextView remainingTimeText;
    SeekBar progressBar;

    OutputRenderer outputRenderer;

    /**
     * Playback the user or autoplay asked for; onPause and onResume use it to hold and restart the
     * decoder.
     */
    boolean  playing;
    ImageView playButton;

    /**
     * Written on the renderer thread by the listener and read on the UI thread by progressUpdater;
     * -2 marks end of file.
     */
    long currentVideoMs;
    long durationMs;

    private ImportVideoInfo videoInfo;

    ProgressDialog renderingDialog;

    /**
     * Keeps onFirstFrameReady to one call, whichever of the two updaters runs first.
     */
    boolean readyNotified = false;
    /**
     * Once true it is never cleared in this class, so play button clicks stay ignored.
     */
    boolean ended = false;

    Callbacks callbacks;

    /**
     * Read from the "fragment_width" and "fragment_height" arguments; both stay 0 when no
     * arguments are given.
     */
    private int fragmentWidth;
    private int fragmentHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, any video with a positive size gets a 0 scale in computeSurfaceSize.
        if (getArguments() != null) {

            fragmentWidth = getArguments().getInt("fragment_width");
            fragmentHeight = getArguments().getInt("fragment_height");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_preview, container, false);

        mainContainer = (RelativeLayout) view.findViewById(R.id.mainContainer);
        playButton = (ImageView) view.findViewById(R.id.btnPlay);
        progressContainer = (RelativeLayout) view.findViewById(R.id.progressContainer);
        currentTimeText = (TextView) view.findViewById(R.id.txCrt);
        remainingTimeText = (TextView) view.findViewById(R.id.txLeft);
        progressBar = (SeekBar) view.findViewById(R.id.skPreviewProgress);
        progressBar.setIndeterminate(false);

        // The application context is cast to ApplicationState, so the codec-testing video info
        // must be set there before this view is created.
        appState = (ApplicationState) getActivity().getApplicationContext();
        videoInfo = appState.getCodecTestingVideoInfo();


        durationMs = videoInfo.getDurationMs();

        setupViews(view);

        // The seek bar counts in milliseconds, so every progress value is a video position in ms.
        progressBar.setMax((int) durationMs);


        // The button stays hidden until a first frame or the first positive progress calls
        // setPlayState.
        playButton.setVisibility(View.GONE);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb shows the controls again for the current state and restarts
                // the hide timer.
                try{
                    setPlayState(playing ? PlayState.PLAYING : PlayState.PAUSED);
                }catch(Exception ex){
                    ex.printStackTrace();
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the pending hide is cancelled so the controls stay on screen.
                if (hideControlsRunnable != null) playButton.removeCallbacks(hideControlsRunnable);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progressUpdater's setProgress also fires this callback, but with fromUser false,
                // so renderer updates never seek. A drag position that arrives while a seek is
                // still running is dropped.
                if(fromUser){

                    Log.d("PPP-TestCodecPreviewFragment", "Seeking to " + progress);
                    if(outputRenderer != null && !outputRenderer.videoRenderer.isSeeking()){
                        outputRenderer.videoRenderer.seekPreview(progress);
                    }
                }
            }
        });

        return view;
    }

    /**
     * The flag is set before the state change, and the null check lets this run before setupViews
     * has built the renderer.
     */
    public void startPlayback(){
        playing = true;

        setPlayState(PlayState.JUST_STARTED);

        if(outputRenderer != null && outputRenderer.videoRenderer != null)
            outputRenderer.videoRenderer.startPlayback();

    }

    public void pausePlayback(){
        playing = false;
        setPlayState(PlayState.PAUSED);

        if(outputRenderer != null && outputRenderer.videoRenderer != null)
            outputRenderer.videoRenderer.pausePlayback();
    }

    public void setupViews(View root) {



        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once the end has been reached, clicks do nothing.
                if(!ended){
                    if (playing) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        // Video preview, done using OpenGL
        glSurfaceView = new GLSurfaceView(getActivity());
        glSurfaceView.setEGLContextClientVersion(2);
        // The video decoders share the surface's EGL context, so a pause must keep it.
        glSurfaceView.setPreserveEGLContextOnPause(true);
        // Must run before the layout params and output size below, which both use the computed
        // surface size.
        computeSurfaceSize();
        Log.d("PPP-TestCodecPreviewFragment", "Surface width : " + surfaceWidth + " height: " + surfaceHeight);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        GLFrameInputInfo input = RenderingInfoFactory.createFrameInputInfo(getActivity(), videoInfo);

        // A 2x2 ARGB bitmap is passed as the frame overlay.
        input.setOverlayBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The renderer output matches the on-screen surface, so frames are drawn at display size.
        input.getOutput().setWidth(surfaceWidth);
        input.getOutput().setHeight(surfaceHeight);

        // A new view's renderer has not played yet, so onResume resumes nothing until it does.
        readyNotified = false;
        playing = false;

        outputRenderer = new OutputRenderer(input);
        // Set before the renderer is handed to the view, so the GL thread sees it from its first
        // frame.
        outputRenderer.previewMode = true;


        // GLSurfaceView requires setRenderer before its render thread is started by onResume.
        glSurfaceView.setRenderer(outputRenderer);
        // onResume starts the GL render thread; the fragment's onPause and onResume then pause and
        // resume it.
        glSurfaceView.onResume();


        // Play button toggle

        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // A touch anywhere shows the controls again. Returning false leaves the event
                // unconsumed.
                if (playing) {
                    setPlayState(PlayState.PLAYING);
                } else{
                    setPlayState(PlayState.PAUSED);
                }
                return false;
            }
        });

        // The listener below calls getActivity() from the renderer's thread. If the fragment has
        // been detached, that call returns null and the event is dropped.
        outputRenderer.videoRenderer = new VideoRenderer(getActivity());

        outputRenderer.videoRenderer.setListener(new IVideoRendererListener() {
            @Override
            public void onProgressChanged(long ms) {
                // Stored before posting, so the UI runnable reads the latest position.
                currentVideoMs = ms;
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(progressUpdater);
            }

            @Override
            public void onFirstFrameDrawn() {
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(firstFrameUpdater);
            }
        });

        // Index 0 puts the surface beneath the other children, so the button and progress bar draw
        // on top.
        mainContainer.addView(glSurfaceView, 0, p);

        // Stays up until the first frame, or the first positive progress, cancels it; stopPreview
        // also closes it.
        renderingDialog = new ProgressDialog(getActivity());
        renderingDialog.setIndeterminate(true);
        renderingDialog.setMessage(getResources().getString(R.string.dialog_rendering_video));

        renderingDialog.show();
    }

    // ---------------------------------------------------------------------------------------------
    // Surface ops
    // ---------------------------------------------------------------------------------------------

    private void computeSurfaceSize() {
        // Example: a 1920x1080 video in a 960x720 fragment gives 960/1920 = 0.5 and 720/1080 =
        // 0.667. The minimum, 0.5, is kept after the clamps, so the surface is 960x540. A video
        // that already fits keeps scale 1 and its native size.
        int videoWidth = videoInfo.getTrimWidth();
        int videoHeight = videoInfo.getTrimHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (fragmentHeight < videoHeight || fragmentWidth < videoWidth) {
            scale = 0f;

            scale = Math.max(Math.min(((float) fragmentWidth / videoWidth),
                    ((float) fragmentHeight / videoHeight)),
                    scale);
            scale = Math.min(1f, scale);
        } else {
            scale = 1;
        }

        surfaceWidth = (int) (videoWidth * scale);
        surfaceHeight = (int) (videoHeight * scale);
    }

    /**
     * The surface and a playback that onPause held start again.
     */
    @Override
    public void onResume() {
        super.onResume();
        glSurfaceView.onResume();
        // Restarts the decoder only if it was playing when onPause held it.
        if (playing) outputRenderer.videoRenderer.startPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The GL thread pauses while the EGL context is kept, as set in setupViews.
        glSurfaceView.onPause();
        if (playing) outputRenderer.videoRenderer.pausePlayback();
    }

    // Events from rendering engine

    Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            Log.d(getTag(), "Current video ms: " + currentVideoMs);

            // -2 from the renderer marks end of file. Setting ended blocks the play button and all
            // later progress updates. onPlaybackEnded is called a second later, without holding
            // the UI thread meanwhile.
            if(currentVideoMs == -2){ // End of file reached
                ended = true;
                playButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) callbacks.onPlaybackEnded();
                    }
                }, 1000);
            }else{

                // A position of zero, or any other non-positive value, changes nothing. After the
                // end, late updates are ignored too.
                if(currentVideoMs > 0 && !ended){
                    progressBar.setProgress((int) currentVideoMs);
                    // Example: position 65400 and duration 120000 give 65 s elapsed and (120000 -
                    // 65400) / 1000 = 54 s left. The remaining time is formatted as a negative
                    // value.
                    int crtTime = (int) currentVideoMs / 1000;
                    int leftTime = (int) (durationMs - currentVideoMs) / 1000;
                    currentTimeText.setText(VideoUtils.formatDuration(crtTime));
                    remainingTimeText.setText(VideoUtils.formatDuration(-leftTime));

                    // Covers progress arriving while the dialog is still open: it is closed and
                    // the controls are shown as just started.
                    if (renderingDialog != null && renderingDialog.isShowing()) {
                        renderingDialog.cancel();
                        setPlayState(PlayState.JUST_STARTED);
                    }

                    if (callbacks != null && !readyNotified) {
                        readyNotified = true;
                        callbacks.onFirstFrameReady();
                    }
                }

            }

        }
    };

    Runnable firstFrameUpdater = new Runnable() {

        @Override
        public void run() {

            Log.d(getTag(), "FIRST FRAME DRAWN");
            if (renderingDialog != null && renderingDialog.isShowing()) {
                renderingDialog.cancel();

            }
            // Shares readyNotified with progressUpdater, so the host hears onFirstFrameReady only
            // once.
            if (callbacks != null && !readyNotified) {
                readyNotified = true;
                callbacks.onFirstFrameReady();
            }

            // Repeats what startPlayback does, but sets the state before the flag.
            setPlayState(PlayState.JUST_STARTED);
            // Autoplay
            playing = true;

            outputRenderer.videoRenderer.startPlayback();
        }
    };

    // Interface for return calls

    public interface Callbacks {
        /**
         * Called on the UI thread one second after the renderer reports end of file.
         */
        public void onPlaybackEnded();

        /**
         * Called once per setupViews, on the first frame or on the first positive progress.
         */
        public void onFirstFrameReady();
    }

    /**
     * Takes over from the host after detach, so runnables posted later call into nothing instead
     * of a detached activity.
     */
    private Callbacks noopCallbacks = new Callbacks() {
        @Override
        public void onPlaybackEnded() {
        }

        @Override
        public void onFirstFrameReady() {
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to a host that lacks Callbacks fails at once with ClassCastException.
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        this.callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        callbacks = noopCallbacks; // Safety
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PPP-TestCodecPreviewFragment", "onDestroy");
        // Stops decoding when the fragment is destroyed; onPause only holds the playback.
        stopPreview();
    }

    /**
     * Public so a host can stop decoding early. An exception from stopPlayback is printed and
     * swallowed, so the dialog is still cancelled.
     */
    public void stopPreview(){
        Log.d("PPP-TestCodecPreviewFragment", "stopPreview");
        if (outputRenderer != null && outputRenderer.videoRenderer != null) {
            try {
                outputRenderer.videoRenderer.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (renderingDialog != null && renderingDialog.isShowing()) renderingDialog.cancel();
    }

    public enum PlayState {
        JUST_STARTED, PLAYING, PAUSED
    }

    /**
     * The one pending hide task. Each setPlayState removes it before scheduling another, so at
     * most one is queued.
     */
    Runnable hideControlsRunnable = null;

    /**
     * JUST_STARTED shows the play icon and tags the button false. One second later the task
     * switches to the pause icon, tags it true and reposts itself for three more seconds. Its
     * second run hides the controls, about four seconds after the start. PAUSED shows the controls
     * with no hide scheduled. PLAYING hides them after four seconds.
     */
    public void setPlayState(PlayState state) {
        if (hideControlsRunnable != null) playButton.removeCallbacks(hideControlsRunnable);

        if (state == PlayState.JUST_STARTED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            playButton.setTag(false);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!((Boolean) playButton.getTag())) {
                        playButton.setImageResource(R.drawable.ic_pause);
                        playButton.setTag(true);
                        // Reposting the same object keeps removeCallbacks(hideControlsRunnable)
                        // able to cancel the second step.
                        playButton.postDelayed(this, 3000);
                    } else {
                        playButton.setImageResource(R.drawable.ic_play);
                        playButton.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.GONE);

                    }
                }
            };

            playButton.postDelayed(hideControlsRunnable, 1000);
        } else if (state == PlayState.PAUSED) {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        } else if (state == PlayState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            hideControlsRunnable = new Runnable() {
                @Override
                public void run() {
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                }
            };
            playButton.postDelayed(hideControlsRunnable, 4000);
        }
    }
}
