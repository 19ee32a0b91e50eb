/*
 * Combines several video clips, their sound tracks and one background song, either as a live
 * preview drawn through an OutputRenderer on a shared EGL context or as a movie encoded by
 * VideoEncoder. startPreview runs prepare and then starts three executor threads, whose loop
 * bodies are the overridden render, decodeSound and renderSound; startEncoding starts only the
 * render thread, which builds the encoder, calls prepare and then runs an encode loop that mixes
 * and encodes the audio itself. The threads share plain flags (running, playing, stopping, done,
 * soundDone, terminated) and timing fields, with lock guarding clock and seek state and codecLock
 * guarding decoder reads and encoder feeding. In preview, the UI side calls advanceClock, which
 * syncs the decoders to wall-clock time into pendingInfos, and startPlayback, which unblocks the
 * loops.
 */
package com.cyrotro.picplaypost.rendering;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.EGLContext;
import android.provider.MediaStore;
import android.util.Log;

import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.rendering.common.GLFrameInputInfo;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.UIUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * VideoRenderer class
 *
 * The VideoRenderer class combines the output of several video and sound
 * decoders and either renders a preview or encodes the result into a movie.
 */
public class VideoRenderer extends VideoRendererBase {

	// Logging
	protected String tag = "VideoRenderer";

	// Input information
	private GLFrameInputInfo frameInput;
	/**
	 * One slot per placeholder; only slots whose placeholder is path-only get a decoder, the
	 * others stay null and inactive.
	 */
	VideoDecoder videoDecoders[];
	SoundDecoder soundDecoders[];
	SoundDecoder bgmDecoder;
	int decoderCount;
	/**
	 * Per slot, whether the current frame has been taken in this round; resetDecoders clears every
	 * slot before the decoders advance.
	 */
	boolean frameReady[];
	/**
	 * Latest frame info per slot, written by advanceClock under lock and read by the preview
	 * loops.
	 */
	MediaCodec.BufferInfo pendingInfos[];
	/**
	 * True only for slots that got decoders in prepare; every loop skips inactive slots.
	 */
	boolean active[];

	// Application State
	private ApplicationState appState;

	// Sound
	private byte[] pcmBytes;
	/**
	 * Result of the last mixSamples call, bufferSize / 2 16-bit samples long.
	 */
	short[] mixedSamples;
	/**
	 * Samples are summed as ints so that several weighted sources can exceed the short range
	 * before the division and the clamp.
	 */
	int[] mixAccumulator;
	private AudioTrack audioTrack;

    // Concurrency
    private Object lock = new Object();

    /**
     * Counts the decoders created in prepare; sequential playback is used only when more than one
     * exists.
     */
    private int activeCount = 0;

	// Output for preview
	private IVideoRendererListener listener;

	// Output for encoding
	VideoEncoder encoder;
	/**
	 * Chooses between the encoding and preview branches throughout; set by startEncoding or
	 * startPreview before prepare reads it.
	 */
	private boolean encoding;

	// EGL
	private EGLContext sharedContext = null;
	private OutputRenderer outputRenderer = null;

	/**
	 * Internal flags for execution
	 */
	private boolean running = false;
	/**
	 * Set by seekPreview in sequential mode: the in-clip position in ms, applied to playbackMs
	 * when playback switches to clip seekIndex.
	 */
	private int seekOffset = -1;
	private int seekIndex = -1;
	private boolean stopping = false;
	/**
	 * True while a parallel loop runs; canMix, mixSamples, decodeSound and seekPreview then treat
	 * all active clips at once instead of just primaryIndex.
	 */
	private boolean parallel = false;
	/**
	 * Size in bytes of one mixing chunk; every sound decoder must buffer this many bytes before
	 * its chunk is mixed.
	 */
	private int bufferSize = 0;
	/**
	 * True when no placeholder got a decoder; the song then drives duration and the end of the
	 * loops.
	 */
	private boolean noVideo = false;
	/**
	 * Set when the audio side has finished; preview loops wait for it before cleaning up.
	 */
	private boolean done = false;
	/**
	 * Set when decodeSound exits; renderSound waits for it before stopping the song decoder.
	 */
	private boolean soundDone = false;
	public long totalDurationMs = 0;
	/**
	 * Length of one encoded audio chunk in microseconds, derived from bufferSize in prepare.
	 */
	private long frameDurationUs = 0;
	/**
	 * Start of the current part of the output timeline in microseconds: in sequential mode the
	 * summed durations of the previous clips, in parallel mode the time of the last rendered
	 * frame.
	 */
	private long segmentStartUs = -1;
	/**
	 * Output timestamp of the current frame in sequential mode: segmentStartUs plus the clip's own
	 * frame time.
	 */
	private long ptsBaseUs = 0;
	/**
	 * Time of the latest frame taken, in microseconds of the clip (sequential) or of the output
	 * (parallel); -1 after a clip switch so any first frame is accepted.
	 */
	private long lastPtsUs = -1;
	/**
	 * Cleared by mixSamples and set again by the caller once the mixed chunk has been written, so
	 * canMix refuses a new mix until the last one is used.
	 */
	private boolean mixReady = true;
	/**
	 * Clip index chosen by the last sequential seek; advanceClock syncs the primary clip to the
	 * clock only when this is unset or equals it.
	 */
	private int pendingSeekIndex = -1;
	private Object codecLock = new Object();
	private MediaCodec.BufferInfo lastBufferInfo = null;
	/**
	 * Audio time already written to the AudioTrack or encoder, in microseconds; the video loops
	 * compare frame times against it.
	 */
	long encodedUs = 0;
	/**
	 * Elapsed preview time in milliseconds, accumulated from wall-clock ticks by advanceClock.
	 */
	long playbackMs = 0;
	long lastTickMillis = 0;
	public String outputPath = null;
	private boolean started = false;
	private boolean playing = false;
	/**
	 * Seek target in ms; while set, reportProgress drops earlier times and isSeeking returns true.
	 */
	private long seekTarget = -1;


	/**
	 * Threads
	 */
	Thread soundDecodeThread;
	Thread renderThread;
	Thread soundRenderThread;

	/**
	 * In sequential mode the clip currently playing, in parallel mode the first active clip; -1
	 * when no placeholder got a decoder.
	 */
	private int primaryIndex;

	/**
	 * Number of video placeholders
	 */
	private int videoCount = 0;

    public VideoRenderer(Context context){
        super(context);
    }

	/**
	 * Get the file path of a content URI
	 * @param context Context for content observation
	 * @param uri Content URI
	 * @return Absolute file path
	 */
	public String getFilePath(Context context, Uri uri) {
		// Reads the DATA column of the first row the content resolver returns for the URI; the
		// cursor is closed in the finally block even when the query or column lookup throws.
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(uri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Start current encoding process with the given GLFrameInputInfo object
	 * @param frameInput GLFrameInputInfo object with all required information for encoding
	 */
	public void startEncoding(GLFrameInputInfo frameInput, final ProgressDialog progress){
		// Only the render thread is started here; render builds the encoder and calls prepare on
		// that thread, and the encode loops mix and feed the audio themselves.
		this.frameInput = frameInput;
		encoding = true;

		// Start executor thread
		renderExecutor = new RenderExecutor();
		renderThread = new Thread(renderExecutor);
		renderThread.start();
	}

	/**
	 * Prepare the current rendering process
	 * - Create and prepare decoders
	 * - Compute audio buffer sizes
	 */
	public void prepare(){

		// Without a shared EGL context no decoder can be created, so nothing is prepared; render
		// sets the context from the encoder surface before calling this.
		if (sharedContext == null){
			return;
		}

		// Reset decoder usage counters
		UIUtils.softwareDecoderCount = 0;
		UIUtils.hardwareDecoderCount = 0;

		decoderCount = frameInput.getPlaceholderCount();
		appState = (ApplicationState)context.getApplicationContext();

		// Initialize arrays for each decoder
		videoDecoders = new VideoDecoder[decoderCount];
		soundDecoders = new SoundDecoder[decoderCount];
		frameReady = new boolean[decoderCount];
		pendingInfos = new MediaCodec.BufferInfo[decoderCount];
		active = new boolean[decoderCount];
		primaryIndex = -1;

		// Preview sizes the chunk from the AudioTrack minimum for 48 kHz stereo 16-bit output,
		// doubled; the short arrays hold half as many elements as there are bytes.
		if (!encoding) {
			// Compute minimum buffer size for playback
			bufferSize = AudioTrack.getMinBufferSize(48000,
			                                         AudioFormat.CHANNEL_CONFIGURATION_STEREO,
			                                         AudioFormat.ENCODING_PCM_16BIT);
			// Compute actual buffer size
			bufferSize *= 2;
			Log.d(tag, "Minimum buffer size" + bufferSize);

			// In and output arrays
			mixedSamples = new short[bufferSize / 2];
			mixAccumulator = new int[bufferSize / 2];
			pcmBytes = new byte[bufferSize];
		}
		else{
			// Encoding uses fixed 4096-byte chunks, which give 2048 samples per mix.
			bufferSize = 4096;

			// Calculate buffer duration
			frameDurationUs = bufferSize;
			// 4096 * 1000 / 192 = 21333, so each encoded chunk advances encodedUs by 21333 µs.
			frameDurationUs = frameDurationUs * 1000 / 192;

			// Audio encoding
			mixedSamples = new short[bufferSize / 2];
			mixAccumulator = new int[bufferSize / 2];
			pcmBytes = new byte[bufferSize];
		}

		// In repeating mode the first placeholder plays the file behind the input's media URI.
		if (frameInput.getRepeating()){
			frameInput.getPlaceholders().get(0).setSourcePath(getFilePath(context, frameInput.getMediaUri()));
		}

        noVideo = true;
        // Decoder ids start from 1 when encoding and 0 in preview and are incremented before each
        // use, so the first decoder gets 2 or 1.
        int decoderId = encoding ? 1 : 0;
		videoCount = 0;
		for (int i=0;i<decoderCount;i++){
			if (frameInput.getPlaceholders().get(i) != null) {
				if (frameInput.getPlaceholders().get(i).isPathOnly()) {
					videoCount++;

					// Sequential playback lasts the sum of all clip durations, parallel playback as
					// long as the longest clip.
					if (frameInput.getPlaySequentially()) {
						totalDurationMs += frameInput.getPlaceholders().get(i).getDuration();
					}
					else{
						if (frameInput.getPlaceholders().get(i).getDuration() > totalDurationMs) {
							totalDurationMs = frameInput.getPlaceholders().get(i).getDuration();
						}
					}
                    // The first path-only placeholder becomes the starting clip for sequential
                    // playback.
                    if (primaryIndex == -1){
                        primaryIndex = i;
                    }
                    decoderId++;
                    videoDecoders[i] = new VideoDecoder(context, frameInput.getPlaceholders().get(i), sharedContext, decoderId, this);
                    videoDecoders[i].prepare();
                    soundDecoders[i] = new SoundDecoder(context, frameInput.getPlaceholders().get(i));
					soundDecoders[i].start();
					soundDecoders[i].duration = frameInput.getPlaceholders().get(i).getDuration();
					frameReady[i] = false;
                    active[i] = true;
                    noVideo = false;
                    activeCount++;
				}
			}
			else{
				active[i] = false;
			}
		}

		Log.d(tag, "Decoder: hardware: " +  UIUtils.hardwareDecoderCount + ", software: " + UIUtils.softwareDecoderCount);

		bgmDecoder = new SoundDecoder(context, frameInput.getSong());

		// With a song and no clips the movie lasts as long as the song's range, for example
		// startMs 2000 and endMs 12000 give 10000 ms.
		if (!bgmDecoder.silent && videoCount <= 0){
			totalDurationMs = (bgmDecoder.endMs - bgmDecoder.startMs);
		}

		// A second pass is needed because totalDurationMs is final only after every clip's
		// duration has been summed or compared.
		for (int i=0;i<decoderCount;i++){
			if (frameInput.getPlaceholders().get(i) != null && frameInput.getPlaceholders().get(i).isPathOnly()){
				videoDecoders[i].setTotalDuration(totalDurationMs);
			}
		}

        if (! bgmDecoder.silent) {
			bgmDecoder.start();
        }

		// Looping the song is turned off when it is the only source, so its end can end the movie.
		if (noVideo || usesExternalAudio()){
			bgmDecoder.loop = false;
		}
	}

	/**
	 * Start current preview process with the given GLFrameInputInfo object
	 * @param frameInput GLFrameInputInfo object with all required information for encoding
	 * @param sharedContext Shared EGL context
	 */
	public void startPreview(GLFrameInputInfo frameInput, EGLContext sharedContext, OutputRenderer outputRenderer){
		// These fields are set before prepare, which reads encoding and sharedContext.
		this.frameInput = frameInput;
		encoding = false;
		this.outputRenderer = outputRenderer;
		this.sharedContext = sharedContext;

		prepare();

		// Start executor threads
		renderExecutor = new RenderExecutor();
		decodeSoundExecutor = new RenderDecodeSoundExecutor();
		soundDecodeThread = new Thread(decodeSoundExecutor);
		soundDecodeThread.start();
		renderThread = new Thread(renderExecutor);
		renderThread.start();
		soundExecutor = new RenderSoundExecutor();
		soundRenderThread = new Thread(soundExecutor);
		soundRenderThread.start();

		// The listener is told right after the threads start, not after a frame has actually been
		// drawn.
		notifyFirstFrame();
	}

	@Override
	protected void render() throws IOException {

		// In encoding mode the encoder is created on this thread, and its input surface context is
		// passed to the decoders through prepare so they share textures with the output.
		if (encoding) {

            try {
                Thread.sleep(200);
            }
            catch (Exception e){};

            // Initialize encoder/renderer
            encoder = new VideoEncoder(frameInput.getOutput());
            sharedContext = encoder.getInputSurface().eglContext;
			prepare();
            // The encoder surface is made current before OutputRenderer.setup so its GL resources
            // belong to that surface.
            encoder.getInputSurface().makeCurrent();
            outputRenderer = new OutputRenderer(frameInput);
            outputRenderer.setup();

			// Sequential encoding needs more than one clip; a single clip or only a song goes
			// through the parallel loop even when sequential play is requested.
			if (frameInput.getPlaySequentially() && !noVideo && activeCount > 1){
				runSequentialEncode();
			}
			else{
				runParallelEncode();
			}
		}
		else{
			if (frameInput.getPlaySequentially() && !noVideo && activeCount > 1){
				runSequentialPreview();
			}
			else{
				runParallelPreview();
			}
		}

		// Signals isFinished and stopPlayback once the chosen loop has returned.
		terminated = true;
	}

    /**
	 * Update the elapsed time for playback synchronization
	 */
	public boolean advanceClock(){

        // Returns true only when the loop is running and playing; the whole update runs under lock
        // so it cannot interleave with seekPreview or a clip switch.
        synchronized (lock) {
			boolean result = false;

            // Called from the preview side; while paused only the tick is refreshed so the pause
            // time is not added to playbackMs on resume.
            if (running) {
                if (!playing) {
                    lastTickMillis = System.currentTimeMillis();
                } else {
                    // The first tick after a start only records a baseline; later ticks add the
                    // gap, for example ticks at 1000 and 1040 add 40 ms.
                    if (lastTickMillis > 0) {
                        // playbackMs accumulates wall-clock milliseconds and is passed to
                        // syncFrame in that unit.
                        playbackMs += System.currentTimeMillis() - lastTickMillis;
                        lastTickMillis = System.currentTimeMillis();
                    }
                    else{
                        lastTickMillis = System.currentTimeMillis();
                    }

					// In sequential mode only the current clip follows the clock; if a seek
					// targeted another clip, the current one gets -1 instead of the clock value.
					if (frameInput.getPlaySequentially() && !noVideo) {
                        if (primaryIndex < decoderCount && active[primaryIndex]) {
                            if (pendingSeekIndex == -1 || pendingSeekIndex == primaryIndex) {
                                pendingInfos[primaryIndex] = videoDecoders[primaryIndex].syncFrame(playbackMs);
                            }
                            else {
                                pendingInfos[primaryIndex] = videoDecoders[primaryIndex].syncFrame(-1);
                            }
                        }
                    }
                    else{
                        for (int i=0;i<decoderCount;i++){
                            if (active[i] && videoDecoders != null && videoDecoders[i] != null) {
                                pendingInfos[i] = videoDecoders[i].syncFrame(playbackMs);
                            }
                        }
                    }

					result = true;
                }
            }

			return result;
        }
	}

	/**
	 * Start playback of the current event
	 */
	public void startPlayback(){

        // The first call blocks, holding lock and polling every 10 ms, until the render loop sets
        // running; stopping or termination abandons the start.
        if (!playing) {
            if (!started) {
                synchronized (lock) {
                    while (!running && !terminated) {
                        if (stopping) return;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (terminated) return;

                    playing = true;
                    started = true;
                }
            }
            else {
                // On resume, parallel mode rewinds the sound decoders to the last rendered frame
                // when audio had run past it, for example segmentStartUs 5,000,000 seeks them to
                // 5000 ms.
                if (parallel) {
                    if (encodedUs > segmentStartUs && segmentStartUs > -1) {
                        for (int i = 0; i < decoderCount; i++) {
                            if (active[i]) {
                                soundDecoders[i].seekTo(segmentStartUs / 1000);
                            }
                        }
                        if (! bgmDecoder.silent) {
                            bgmDecoder.seekTo(segmentStartUs / 1000);
                        }
                    }
                }
                else {
                    // Sequential mode rewinds the clip's sound to the clip time of its last frame
                    // and the song to the output time of that frame.
                    if (lastPtsUs > -1) {
                        soundDecoders[primaryIndex].seekTo(lastPtsUs / 1000);
                        if (! bgmDecoder.silent) {
                            bgmDecoder.seekTo(ptsBaseUs / 1000);
                        }
                    }
                }

                audioTrack.play();

                playing = true;
            }
        }
	}

	/**
	 * Pause playback of the current event
	 */
	public void pausePlayback(){

		// The AudioTrack is flushed as well as paused so queued samples are dropped; startPlayback
		// re-seeks the decoders on resume.
		synchronized(lock) {
            if (running && !stopping && playing) {

				playing = false;

                if (!encoding) {
                    audioTrack.pause();
                    audioTrack.flush();
                }
            }
        }
	}

	/**
	 * Stop playback of the current event
	 */
	public void stopPlayback(){
		// Marking every active decoder as ended makes allDecodersDone true and lets the loops
		// leave; the method then waits, polling every 10 ms, until cleanUp sets finished or
		// running turns false.
		for (int i=0;i<decoderCount;i++){
			if (active[i]) {
				if (videoDecoders != null && videoDecoders[i] != null){
					videoDecoders[i].endOfStream = true;
				}
				if (soundDecoders != null && soundDecoders[i] != null){
					soundDecoders[i].outputEnded = true;
				}
			}
		}
		terminated = true;
		playing = false;
		while ( ! finished && running){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check if we can mix new samples
	 * @param parallel Multiple decoders runnning in parallel?
	 */
	private boolean canMix(boolean parallel){
		// Returns true only when a full chunk can be mixed from every source that must take part
		// and the previous mix has been consumed.
		boolean result = false;

		if (mixReady) {
			synchronized (bgmDecoder.outputLock) {
				// A song that is still decoding but has less than one chunk buffered always blocks
				// mixing.
				if ((!bgmDecoder.silent && !bgmDecoder.outputEnded && (bgmDecoder.bufferedBytes < bufferSize))){
					return result;
				}
				if (noVideo && (bgmDecoder.silent || bgmDecoder.outputEnded)){
					return result;
				}
				// In preview, or with no clips, a song with a full chunk (or an ended song) is
				// enough on its own; clip buffers are not checked.
				if ((!encoding || noVideo) && !bgmDecoder.silent){
					return true;
				}
			}

			int active = 0;

			if (parallel) {
				for (int i = 0; i < decoderCount; i++) {
					if (this.active[i]) {
						synchronized (soundDecoders[i].outputLock) {

							// An ended clip never blocks mixing; it only counts if it still holds
							// a full chunk, while a running clip with less than a chunk blocks.
							if (soundDecoders[i].outputEnded) {
								if (soundDecoders[i].bufferedBytes >= bufferSize){
									active++;
								}
							} else if (soundDecoders[i].bufferedBytes < bufferSize) {
								return result;
							} else {
								active++;
							}
						}
					}
				}
			} else if (primaryIndex != -1) {
				synchronized (soundDecoders[primaryIndex].outputLock) {
					if (soundDecoders[primaryIndex].bufferedBytes < bufferSize) {
						return result;
					}
					active = 1;
				}
			}

			synchronized (bgmDecoder.outputLock) {
				// At least one clip must contribute unless there are no clips, and the song must
				// be silent or hold a full chunk.
				if (((active > 0) || noVideo) && (bgmDecoder.silent || bgmDecoder.bufferedBytes >= bufferSize)) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Skip mixed samples from a decoder
	 * @param index Decoder index (background music decoder, if index == 99)
	 */
	private void skipSamples(int index){
		// The caller has already subtracted one chunk from bufferedBytes, so the remaining bytes
		// are moved down from sample index bufferSize / 2; for example 6000 buffered bytes minus
		// 4096 leave 1904 bytes, 952 samples.
		if (index != 99){
			for (int i = 0; i < soundDecoders[index].bufferedBytes / 2; i++) {
				soundDecoders[index].pcmBuffer[i] = soundDecoders[index].pcmBuffer[bufferSize / 2 + i];
			}
		}
		else{
			for (int i = 0; i < bgmDecoder.bufferedBytes / 2; i++) {
				bgmDecoder.pcmBuffer[i] = bgmDecoder.pcmBuffer[bufferSize / 2 + i];
			}
		}
	}

	/**
	 * Perform the mixing of audio streams
	 * @param parallel Multiple decoders running in parallel?
	 */
	private void mixSamples(boolean parallel){

		// The result is a volume-weighted average: each sample is the sum of pcm times volume over
		// the contributing sources, divided by the sum of their volumes.
		byte active = 0;
		short attenuation = 0;

		if (parallel) {
			for (int i = 0; i < decoderCount; i++) {
				if (this.active[i]) {
					synchronized (soundDecoders[i].outputLock) {
						if ((soundDecoders[i].bufferedBytes >= bufferSize)) {
							active++;
							attenuation += soundDecoders[i].volume;
						}
					}
				}
			}
		}
		else if (soundDecoders[primaryIndex].bufferedBytes >= bufferSize) {
			attenuation = (short) soundDecoders[primaryIndex].volume;
			active++;
		}

		synchronized (bgmDecoder.outputLock) {
			if (!bgmDecoder.silent && (bgmDecoder.bufferedBytes >= bufferSize)) {
				active++;
				attenuation += bgmDecoder.volume;
			}
		}

		if (active != 0) {
			// With a single source the divisor is fixed at 100, so its volume scales it directly:
			// volume 80 turns a sample of 1000 into 800.
			if (active == 1){
				attenuation = 100;
			}

			Log.d(tag, "Mixing " + active + " waveforms");

			for (int i = 0; i < bufferSize / 2; i++) {
				mixAccumulator[i] = 0;
			}

			if (parallel) {
				for (int i = 0; i < decoderCount; i++) {
					if (this.active[i]) {
						synchronized (soundDecoders[i].outputLock) {
							// A silent clip still adds its volume to the divisor in the first pass
							// but adds no samples here.
							if (!soundDecoders[i].silent && (soundDecoders[i].bufferedBytes >= bufferSize)) {
								for (int j = 0; j < bufferSize / 2; j++) {
									mixAccumulator[j] += soundDecoders[i].pcmBuffer[j] * soundDecoders[i].volume;
								}
							}
						}
					}
				}

				synchronized (bgmDecoder.outputLock) {
					if (!bgmDecoder.silent && (bgmDecoder.bufferedBytes >= bufferSize)) {
						for (int j = 0; j < bufferSize / 2; j++) {
							mixAccumulator[j] += bgmDecoder.pcmBuffer[j] * bgmDecoder.volume;
						}
					}
				}
			}
			else if (primaryIndex > -1) {
				synchronized (soundDecoders[primaryIndex].outputLock) {
					synchronized (bgmDecoder.outputLock) {
						// In sequential mode the primary clip is mixed only with a full buffer;
						// in preview canMix lets the song mix alone while the clip is short.
						for (int j = 0; j < bufferSize / 2; j++) {
							if (soundDecoders[primaryIndex].bufferedBytes >= bufferSize) {
								mixAccumulator[j] += soundDecoders[primaryIndex].pcmBuffer[j] * soundDecoders[primaryIndex].volume;
							}
							if (!bgmDecoder.silent && (bgmDecoder.bufferedBytes >= bufferSize)) {
								mixAccumulator[j] += bgmDecoder.pcmBuffer[j] * bgmDecoder.volume;
							}
						}
					}
				}
			}

			// Perform mixing calculation
			for (int i = 0; i < bufferSize / 2; i++) {
				if (attenuation == 0){
					mixAccumulator[i] = 0;
				}
				else {
					mixAccumulator[i] /= attenuation;
				}
				if (mixAccumulator[i] > 32767) {
					mixedSamples[i] = 32767;
				} else if (mixAccumulator[i] < -32767) {
					mixedSamples[i] = (short) (-32767);
				} else {
					mixedSamples[i] = (short) mixAccumulator[i];
				}
			}

			// Copy over remaining small waves
			if (parallel) {
				for (int i = 0; i < decoderCount; i++) {
					if (this.active[i]) {
						synchronized (soundDecoders[i].outputLock) {
							if (soundDecoders[i].bufferedBytes >= bufferSize) {
								soundDecoders[i].bufferedBytes -= bufferSize;
								skipSamples(i);
							}
						}
					}
				}
			}
			else if (primaryIndex != -1) {
				synchronized (soundDecoders[primaryIndex].outputLock) {
					if (soundDecoders[primaryIndex].bufferedBytes >= bufferSize) {
						soundDecoders[primaryIndex].bufferedBytes -= bufferSize;
						skipSamples(primaryIndex);
					}
				}
			}
			if (! bgmDecoder.silent) {
				synchronized (bgmDecoder.outputLock) {
					if (bgmDecoder.bufferedBytes >= bufferSize) {
						bgmDecoder.bufferedBytes -= bufferSize;
						skipSamples(99);
					}
				}
			}

			// The encoder takes little-endian bytes, so the samples are copied into pcmBytes;
			// preview writes mixedSamples to the AudioTrack directly.
			if (encoding) {
				ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixedSamples);
			}

			// Stays false until the caller has written this chunk, which keeps canMix from
			// overwriting it.
			mixReady = false;
		}
	}

	/**
	 * Sequentially encode (play through) multiple video inputs that have different playback offsets
	 */
	private void runSequentialEncode(){

        // Without any clip there is nothing to play in sequence, so resources are released at
        // once.
        if (primaryIndex == -1) {
            cleanUp();
            return;
        }

		lastPtsUs = 0;
		segmentStartUs = 0;

		// Set default for timing
		long nextSync = -1;

		// Set up bookkeeping
		if (noVideo){
			lastBufferInfo = new MediaCodec.BufferInfo();
		}

		parallel = false;

		// Start with the first active decoder
		running = true;
		playing = true;

		// Starts every active decoder on its first frame before the loop reads them.
		resetDecoders();

		// Advance through tracks
		while (!stopping && !done && !terminated && (primaryIndex > -1)) {

			// Read audio to delay the main decoder
			int waiting = 0;
			// The song and the current clip are seeked and decoded each round, all on this thread.
			bgmDecoder.applySeek();
			bgmDecoder.fillPcmWithInput(-1);

			// Seek primary decoder/player if applicable
			videoDecoders[primaryIndex].applySeek();
			soundDecoders[primaryIndex].applySeek();

			// Render the image of the current decoder first
			if (!frameReady[primaryIndex] && !videoDecoders[primaryIndex].endOfStream) {

				// Perform update
				MediaCodec.BufferInfo info;
				synchronized (codecLock) {
					info = videoDecoders[primaryIndex].readFrame(-1);
				}

				// Read next frame
				if (info != null && info.presentationTimeUs > lastPtsUs) {
					frameReady[primaryIndex] = true;
					lastBufferInfo = info;
					ptsBaseUs = segmentStartUs + lastBufferInfo.presentationTimeUs;
					lastPtsUs = lastBufferInfo.presentationTimeUs;
				}

				if (!frameReady[primaryIndex]) {
					waiting++;
				}
			}

			// Read sound data
			soundDecoders[primaryIndex].fillPcmWithInput(-1);

			// Exit condition
			if (frameInput.getDurationLimit() > 0) {
				// durationLimit is in seconds; encoding stops within 100 ms of it, video first via
				// stopping and audio via done.
				stopping = (((frameInput.getDurationLimit() * 1000 * 1000) - lastPtsUs) < 100000);
				done = (((frameInput.getDurationLimit() * 1000 * 1000) - encodedUs) < 100000);
			}

			if (noVideo){
				stopping = done = bgmDecoder.outputEnded;
			}

			// Encode audio
			if (!done && canMix(parallel) && (encodedUs <= segmentStartUs || encodedUs <= ptsBaseUs || stopping) && encoder.ready) {

				mixSamples(parallel);

				synchronized (codecLock) {
					// Feed encoder
					while (!encoder.encodeAudio(pcmBytes, encodedUs) && !stopping) {
					}
				}

				mixReady = true;
				encodedUs += frameDurationUs;

                // Once video has stopped, the audio is done as soon as it has caught up with the
                // last frame time.
                done = (stopping && encodedUs >= lastPtsUs);
			}

			// Render next frame if ready
			if (!stopping && (waiting == 0) && (nextSync - encodedUs) < 1000 * 40) {

				reportProgress(ptsBaseUs / 1000);
				nextSync = ptsBaseUs;

				// Set EGL render target
				encoder.getInputSurface().makeCurrent();

				// Render frame
				outputRenderer.drawFrame();

				// Start encoding the updated frame
				encoder.getInputSurface().setPresentationTime(ptsBaseUs * 1000);

				// Submit the frame to the encoder
				encoder.getInputSurface().swapBuffers();

				// Drain encoder output
				if (encoder.drainVideo()) {

					// Frame consumed: advance decoders
					if (!noVideo){
						resetDecoders();
					}
					else{
						lastPtsUs += 43478;
					}
				}
				else if (!noVideo && encoder.isAudioRunning() && segmentStartUs < encodedUs) {
					resetDecoders();
				}

				stopping = allDecodersDone();
			}

			// Switch to next input?
			if (videoDecoders[primaryIndex].endOfStream && primaryIndex < (decoderCount-1)) {

				// duration is in milliseconds, scaled to microseconds.
				segmentStartUs += (soundDecoders[primaryIndex].duration * 1000);

				synchronized (lock) {

					for (int i = primaryIndex + 1; i < decoderCount; i++) {

						if (! active[i])
							continue;

						synchronized (codecLock) {

							// Preserve audio for cross-fading
							soundDecoders[primaryIndex].flushTempBuffer();
							// Leftover samples of the ended clip are copied into the next clip's
							// buffer so the chunk boundary stays continuous in the mix.
							for (int j = 0; j < soundDecoders[primaryIndex].bufferedBytes / 2; j++) {
								soundDecoders[i].pcmBuffer[j] = soundDecoders[primaryIndex].pcmBuffer[j];
							}
							soundDecoders[i].bufferedBytes = soundDecoders[primaryIndex].bufferedBytes;

							// Set elapsed time
							if (i == seekIndex) {
								playbackMs = seekOffset;
							}

							// Set current decoder index
							primaryIndex = i;
						}

						frameReady[primaryIndex] = false;
						// lastPtsUs -1 accepts the new clip's first frame, and the extra 1 µs puts
						// a frame at clip time 0 one microsecond past the summed durations.
						lastPtsUs = -1;
						segmentStartUs += 1;
						break;
					}
				}
			}

		}

		synchronized (codecLock) {
			// After the loop a null buffer is passed at the final audio time, then null is passed
			// until encodeAudio returns false, before the end of stream is signalled and the video
			// drained.
			encoder.encodeAudio(null, encodedUs);
			if (! bgmDecoder.silent) {
				bgmDecoder.stop();
				bgmDecoder.release();
			}
		}
		// Feed encoder
		while (encoder.encodeAudio(null, 0)) {
		}

		encoder.signalEndOfStream(true);

		encoder.drainVideo();

        // -2 always reaches the listener, even during a pending seek, and marks the end of the
        // run.
        reportProgress(-2);

		synchronized (lock) {
			running = false;
		}

		cleanUp();
	}


	/**
	 * Encode (play through) multiple video inputs that have the same playback offset
	 */
	private void runParallelEncode() {
		// Parallel encoding renders every active clip into each frame; the output time is the
		// latest clip frame time.
		lastPtsUs = 0;
		segmentStartUs = 0;

		// Set default for timing
		long nextSync = -1;

		// Set up bookkeeping
		if (noVideo){
			lastBufferInfo = new MediaCodec.BufferInfo();
		}

		parallel = true;
		running = true;
		playing = true;
		resetDecoders();

        int waiting;

        // Render frames
        while ( ! stopping && ! done && ! terminated)
        {
            // Read audio to delay the main decoder
            waiting = 0;
            bgmDecoder.applySeek();
            bgmDecoder.fillPcmWithInput(-1);

            for (int i=0;i<decoderCount;i++) {

                if (! active[i])
                    continue;

                // Seek current decoder/player if applicable
                videoDecoders[i].applySeek();
                soundDecoders[i].applySeek();

                // Render the image of the current event
                if (! frameReady[i] && ! videoDecoders[i].endOfStream) {

                    // Read next frame
                    MediaCodec.BufferInfo info;

                    synchronized (codecLock) {
                        info = videoDecoders[i].readFrame(-1);
                    }

                    if (info != null) {
                        // lastBufferInfo is set only with no clips, so lastPtsUs rises to the
                        // newest frame at or after the last rendered time.
                        if ((lastBufferInfo == null || info.presentationTimeUs >= segmentStartUs) && lastPtsUs <= info.presentationTimeUs) {
                            lastPtsUs = info.presentationTimeUs;
                        }

                        // Frames older than the last rendered time are not marked ready, so the
                        // clip counts as waiting and is read again next round.
                        if (info.presentationTimeUs >= segmentStartUs) {
                            frameReady[i] = true;
                        }
                    }

                    if (!frameReady[i]) {
                        waiting++;
                    }
                }

                // Read sound data
                soundDecoders[i].fillPcmWithInput(-1);
            }

            // Exit condition
            if (frameInput.getDurationLimit() > 0){
                stopping = (((frameInput.getDurationLimit() * 1000 * 1000) - lastPtsUs) < 100000);
                done = (((frameInput.getDurationLimit() * 1000 * 1000) - encodedUs) < 100000);
            }

            if (noVideo){
                stopping = done = bgmDecoder.outputEnded;
            }

            // Encode audio
            if (!done && canMix(parallel) && (encodedUs <= segmentStartUs || encodedUs <= ptsBaseUs || stopping) && encoder.ready) {

                mixSamples(parallel);

                synchronized (codecLock) {
                    // Feed encoder
                    while (!encoder.encodeAudio(pcmBytes, encodedUs) && !stopping) {
                    }
                }

                mixReady = true;

                encodedUs += frameDurationUs;

                done = (stopping && encodedUs >= lastPtsUs);
            }

            // Render next frame if ready
            if (!stopping && (waiting == 0) && (nextSync - encodedUs) < 1000 * 50) {
                reportProgress(lastPtsUs / 1000);
                nextSync = lastPtsUs;

                // Set EGL render target
                encoder.getInputSurface().makeCurrent();

                // Render frame
                outputRenderer.drawFrame();

                // Start encoding the updated frame
                encoder.getInputSurface().setPresentationTime(lastPtsUs * 1000);

                // Submit the frame to the encoder
                encoder.getInputSurface().swapBuffers();

                // Reset frame states
                segmentStartUs = lastPtsUs;

                // Drain encoder output
                if (encoder.drainVideo()) {

                    // Frame consumed: advance decoders
                    if (!noVideo){
                        resetDecoders();
                    }
                    else{
                        lastPtsUs += 43478;
                    }
                }
                else if (!noVideo && encoder.isAudioRunning() && segmentStartUs < encodedUs) {
                    resetDecoders();
                }

                stopping = allDecodersDone();
            }
        }

		synchronized (codecLock) {
			encoder.encodeAudio(null, encodedUs);
			if (! bgmDecoder.silent) {
				bgmDecoder.stop();
				bgmDecoder.release();
			}
		}
		// Feed encoder
		while (encoder.encodeAudio(null, 0)) {
		}

		encoder.signalEndOfStream(true);

		encoder.drainVideo();

        reportProgress(-2);

		synchronized (lock) {
			running = false;
		}

		cleanUp();
	}

	/**
	 * Play video-clips on all tracks in parallel
	 */
	private void runParallelPreview(){

        // Used for parallel preview; when encoding, frames are pulled here directly, while in
        // preview they come from advanceClock through pendingInfos.
        long nextSync = -1;
		int waiting;
		lastPtsUs = 0;
		segmentStartUs = 0;
		parallel = true;

		if (noVideo){
			lastBufferInfo = new MediaCodec.BufferInfo();
		}

		// Setting running releases the waits in startPlayback, renderSound and decodeSound.
		running = true;

		if (encoding){
			playing = true;
		}

		resetDecoders();
		// Idles in 10 ms steps while paused, so playing decides when frames are consumed.
		while (!terminated && !allDecodersDone()) {

			// Start/resume playback
			if (!playing){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			waiting = 0;
			for (int i=0;i<decoderCount;i++) {

				// Render the image of the current event
				if (active[i] && !videoDecoders[i].endOfStream && !frameReady[i]) {

					MediaCodec.BufferInfo info;
					if (encoding) {
						synchronized (codecLock) {
							info = videoDecoders[i].syncFrame(-1);
						}
					}
					else {
						synchronized (lock) {
							info = pendingInfos[i];
						}
					}

					// In preview a non-null frame info is enough for a clip not to count as
					// waiting; frameReady is only set when encoding.
					if (info != null) {
						if ((lastBufferInfo == null || info.presentationTimeUs >= segmentStartUs) && lastPtsUs <= info.presentationTimeUs) {
							lastPtsUs = info.presentationTimeUs;
						}

						if (encoding) {
							if (info.presentationTimeUs >= segmentStartUs) {
								frameReady[i] = true;
							}
							else{
								waiting++;
							}
						}
					}
					else{
						waiting++;
					}
				}
			}

			// Exit condition
			if (noVideo && done) {
				break;
			}

			// Any clip without a frame repeats the round at once, without sleeping.
			if (waiting != 0){
				continue;
			}

			// With no clips the progress time follows the audio clock plus 1 µs; otherwise the
			// decoders advance to their next frames.
			if (!encoding) {
				if (noVideo){
					lastPtsUs = encodedUs + 1;
				}
				else{
					resetDecoders();
				}
				reportProgress(lastPtsUs / 1000);
				// A positive segmentStartUs is what lets renderSound start writing preview audio.
				segmentStartUs = lastPtsUs;
				if (!encoding){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
				}
			}
			else if (done || (nextSync - encodedUs) < 1000 * 50){
				// Output ends once within 100 ms of durationLimit seconds.
				if (frameInput.getDurationLimit() <= 0 || ((frameInput.getDurationLimit() * 1000 * 1000) - lastPtsUs) >= 100000) {
                    reportProgress(lastPtsUs / 1000);
                    nextSync = lastPtsUs;

					encoder.getInputSurface().makeCurrent();

					outputRenderer.drawFrame();

					encoder.getInputSurface().setPresentationTime(lastPtsUs * 1000);
					encoder.getInputSurface().swapBuffers();

					// Reset frame states
					segmentStartUs = lastPtsUs;
					if (encoder.drainVideo()) {

						if (! noVideo) {
							resetDecoders();
						}
						else {
							lastPtsUs += 43478;
						}

					}
					else if (!noVideo && encoder.isAudioRunning() && segmentStartUs < encodedUs) {
						resetDecoders();
					}
				}
				else{
					break;
				}
			}
		}

		// Setting stopping makes decodeSound leave its loop once it finds nothing more to decode.
		stopping = true;
		if (encoding) {
			while (encoder.drainVideo());
		}

		Log.d(tag, "Video decode/encode finished");

        // Decoders and the AudioTrack are released only after renderSound has set done.
        while ( ! done) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		// Notify the listener
        reportProgress(-2);

		synchronized (lock) {
			running = false;
		}

		cleanUp();
	}

	/**
	 * Play video-clips sequentially in the given order
	 */
    protected void runSequentialPreview() {

        // Without any clip there is nothing to play in sequence, so resources are released at
        // once.
        if (primaryIndex == -1) {
            cleanUp();
            return;
        }

        segmentStartUs = 0;
        lastPtsUs = 0;

        resetDecoders();

        if (encoding){
            playing = true;
        }

        int waiting;
        running = true;
        long nextSync = -1;

        // Idles in 10 ms steps while paused; each round may switch clips, takes one frame and then
        // advances the decoders.
        while (!allDecodersDone() && !terminated) {

            // Start/resume playback
            if (!playing){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            waiting = 0;

            if (primaryIndex != -1) {

                // Switch to next input?
                if (videoDecoders[primaryIndex].endOfStream) {

                    // Update starting timestamp
                    segmentStartUs += (soundDecoders[primaryIndex].duration * 1000);

                    synchronized (lock) {

                        int current;
                        synchronized (codecLock) {
                            current = primaryIndex;
                            if (pendingSeekIndex == -1) {
                                // playbackMs -1 tells the next clip to sync from its start unless
                                // a seek set it.
                                playbackMs = -1;
                            }
                        }

                        // Inactive slots are skipped; when no active clip follows, the break
                        // leaves the main loop and playback ends.
                        int next = primaryIndex + 1;
                        while (next < decoderCount && !active[next]) {
                            next++;
                        }

                        if (next == decoderCount) {
                            break;
                        }

                        synchronized (codecLock) {

                            // Preserve audio for cross-fading
                            if (current != -1) {
                                soundDecoders[current].flushTempBuffer();
                                // Leftover samples of the ended clip move into the next clip's
                                // buffer so the mix continues without a gap.
                                for (int j = 0; j < soundDecoders[current].bufferedBytes / 2; j++) {
                                    soundDecoders[next].pcmBuffer[j] = soundDecoders[current].pcmBuffer[j];
                                }
                                soundDecoders[next].bufferedBytes = soundDecoders[current].bufferedBytes;
                            }

                            // Set elapsed time
                            if (next == seekIndex) {
                                playbackMs = seekOffset;
                            }
                            Log.d(tag, "Setting elapsed time to " + playbackMs);

                            // Set current decoder index
                            primaryIndex = next;
                        }

                        frameReady[primaryIndex] = false;
                        lastPtsUs = -1;
                        segmentStartUs += 1;
                    }
                }

                // Render the image of the current event
                if (! frameReady[primaryIndex]) {

                    MediaCodec.BufferInfo info;
                    if (encoding) {
                        info = videoDecoders[primaryIndex].syncFrame(-1);
                    }
                    else {
                        synchronized (lock) {
                            info = pendingInfos[primaryIndex];
                        }
                    }

                    // A frame counts only when it is later than the last one taken; otherwise the
                    // clip waits, except when its video has ended.
                    if (info != null && info.presentationTimeUs > lastPtsUs) {
                        frameReady[primaryIndex] = true;
                        lastBufferInfo = info;
                    } else {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waiting++;
                    }
                    if (videoDecoders[primaryIndex].endOfStream) {
                        waiting = 0;
                    }
                }
            }

            // Exit condition
            if (noVideo){
                // With no clips the loop ends when the audio side reports done and otherwise polls
                // every 20 ms.
                if (done){
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (waiting == 0) {
                if (lastBufferInfo != null) {
                    // After a seek, lastPtsUs holds the target time in the clip, so earlier frames
                    // are skipped by advancing until one reaches it.
                    if (lastBufferInfo.presentationTimeUs < lastPtsUs) {
                        resetDecoders();
                        continue;
                    }
                    ptsBaseUs = segmentStartUs + lastBufferInfo.presentationTimeUs;
                    lastPtsUs = lastBufferInfo.presentationTimeUs;
                }

				if (encoding) {
					// Encoding draws only when the last frame is less than 40 ms ahead of the
					// audio and the duration limit is more than 100 ms away; otherwise the loop
					// ends.
					if (done || (nextSync - encodedUs) < 1000 * 40) {
						if (frameInput.getDurationLimit() <= 0 || ((frameInput.getDurationLimit() * 1000 * 1000) - ptsBaseUs) >= 100000) {
                            reportProgress(ptsBaseUs / 1000);
                            nextSync = ptsBaseUs;

							encoder.getInputSurface().makeCurrent();

							outputRenderer.drawFrame();

							long pts = ptsBaseUs * 1000;
							Log.d(tag, "BuffPT: " + lastPtsUs + " Last: " + segmentStartUs);
							encoder.getInputSurface().setPresentationTime(pts);

							encoder.getInputSurface().swapBuffers();

							synchronized (codecLock) {
								if (encoder.drainVideo()) {
									resetDecoders();
								}
							}
						} else {
							break;
						}
					}
				} else {
					// In preview each accepted frame is consumed at once and its output time is
					// reported in milliseconds.
					resetDecoders();
                    reportProgress(ptsBaseUs / 1000);
				}

                if (!encoding) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Setting stopping makes decodeSound leave its loop once it finds nothing more to decode.
        stopping = true;

        Log.d(tag, "Video decode/encode finished");

        // Decoders and the AudioTrack are released only after renderSound has set done.
        while ( ! done) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Notify the listener
        reportProgress(-2);

        synchronized (lock) {
            running = false;
        }

        cleanUp();
    }


    /**
	 * Check if all decoders have reached their end of file
	 */
	private boolean allDecodersDone(){
		// True only when there is at least one active clip and every active clip's video has
		// ended; with no clips it stays false.
		int complete = 0;
		int count = 0;
		boolean result = false;

		for (int i=0;i<decoderCount;i++){
			if (active[i]){
				if (videoDecoders[i].endOfStream){
					complete++;
				}
				count++;
			}
		}

		if ((complete == count) && (count != 0)){
			result = true;
		}

		return result;
	}

	/**
	 * Mark all frames as consumed and let the active decoders advance
	 */
	private void resetDecoders(){
		// frameReady is cleared for every slot, but only active decoders are asked for their next
		// frame.
		for (int i=0;i<decoderCount;i++){
			frameReady[i] = false;
			if (active[i]){
				videoDecoders[i].advanceFrame();
			}
		}
	}

	/**
	 * Clean up decoders/encoders/resources
	 */
	private void cleanUp(){

		// Releases the encoder, all decoders and the AudioTrack, then drops references; finished
		// is set last and ends the wait in stopPlayback.
		Log.d(tag, "Clean up encoders/decoders");

		// Stop and release encoder
		if (encoding){
			encoder.release();
		}

		// Release the decoders
		for (int i=0;i<decoderCount;i++){
			if (active[i]){
				videoDecoders[i].release();
				soundDecoders[i].release();
			}
		}

		bgmDecoder.release();

		if (audioTrack != null) {
			audioTrack.release();
		}

		audioTrack = null;

		release();

		finished = true;
	}

	/**
	 * prepare and decodeSound check this; returning true turns off song looping and keeps
	 * decodeSound going until the song ends.
	 */
	public boolean usesExternalAudio(){
		return false;
	}

	/**
	 * Seek to a preview position determined by the user
	 * @param offset Time offset of the target frame
	 */
	public void seekPreview(long offset){
		// Seeks are ignored unless playback is running and not ending; offset is in milliseconds.
		if (!running || done || soundDone || stopping){
			return;
		}

		seekTarget = offset;

		Log.d(tag, "Seek preview to " + offset);

		synchronized (lock) {
				// Set correct decoder
				long currentOffset = 0;
				// In parallel mode every clip and the song seek to the same offset.
				if (parallel) {
					for (int i = 0; i < decoderCount; i++) {
						if (active[i]) {
							videoDecoders[i].seekTo(offset);
							soundDecoders[i].seekTo(offset);
						}
					}
				}
				else {
					int first = -1;
					boolean found = false;
					for (int i = 0; i < decoderCount; i++) {
						if (active[i]) {
							if (first == -1) {
								first = i;
							}
							// Sequential seek finds the first clip whose millisecond range holds the
							// offset; earlier clips are seeked to the raw offset, later ones
							// rewound to 0.
							if (!found && (currentOffset <= offset) && ((currentOffset + soundDecoders[i].duration) >= offset)) {
								Log.d(tag, "Seek movie " + i + " to " + (offset - currentOffset));
								videoDecoders[i].seekTo(offset - currentOffset);
								soundDecoders[i].seekTo(offset - currentOffset);
								seekOffset = (int) (offset - currentOffset);
								seekIndex = i;
								found = true;
								pendingSeekIndex = i;
							} else if (!found) {
								Log.d(tag, "Seek movie " + i + " to " + (offset - currentOffset));
								videoDecoders[i].seekTo(offset);
								soundDecoders[i].seekTo(offset);
								currentOffset += soundDecoders[i].duration;
							} else {
								Log.d(tag, "Seek movie " + i + " to " + (offset - currentOffset));
								videoDecoders[i].seekTo(0);
								soundDecoders[i].seekTo(0);
							}
						}
					}
					// Playback restarts from the first active clip and switches forward until
					// reaching seekIndex, where playbackMs becomes seekOffset.
					primaryIndex = first;
				}

				bgmDecoder.seekTo(offset);

			synchronized (lock) {
				if (!parallel) {
					// Sequential mode restarts at timeline 0 with lastPtsUs at the in-clip target,
					// so the loop skips frames before it; the example above gives lastPtsUs
					// 2,000,000.
					playbackMs = offset;
					ptsBaseUs = playbackMs * 1000;
					segmentStartUs = 0;
					lastPtsUs = seekOffset * 1000;
					Log.d(tag, "PreviewSet " + playbackMs + " " + ptsBaseUs + " " + segmentStartUs + " " + lastPtsUs);
					resetDecoders();
				} else {
					playbackMs = offset;
					ptsBaseUs = offset * 1000;
					segmentStartUs = offset * 1000;
					lastPtsUs = offset * 1000;

					resetDecoders();
				}
			}

			// The audio clock is put 10 ms before the target, for example offset 7000 gives
			// 6,990,000 µs.
			encodedUs = (offset - 10) * 1000;
		}
	}

	public boolean isFinished(){
		// True once the render loop has returned or stopPlayback was called.
		return terminated;
	}

	/**
	 * True while a preview seek has not reached its target yet
	 */
	public boolean isSeeking(){
		return seekTarget != -1;
	}

	/**
	 * Ends an encoding early: the loops stop and finish the file with what is encoded so far
	 */
	public void cancel(){
		// Encode loops see stopping, leave their main loop and still write end of stream and
		// release the encoder.
		stopping = true;
	}

    /**
     * Report the progress to the listener, holding back updates
     * until a pending seek target has been reached
     */
    private void reportProgress(long time){
		// While seeking, times before the target are dropped and the first time at or past it
		// clears the target: with target 7000, 6990 is dropped and 7010 is reported; -2 always
		// passes.
		if (seekTarget != -1 && time != -2) {
			if (time < seekTarget) {
				return;
			} else {
				seekTarget = -1;
			}
		}

        if (listener != null) {
			listener.onProgressChanged(time);
        }
    }

	/**
	 * Report the first frame drawn to the listener
	 */
	private void notifyFirstFrame(){
		if (listener != null) {
			listener.onFirstFrameDrawn();
		}
	}

    /**
     * Set the object as listener to get updates on the renderer's state
     * @param listener IVideoRendererListener object
     */
    public void setListener(IVideoRendererListener listener){
        this.listener = listener;
    }

	@Override
	protected void renderSound() {

        // Waits until a render loop has set running, so bufferSize and the decoders exist.
        while (!running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		boolean advance = false;

		// Sound output only runs for previews
		if (encoding) {
			return;
		}

		// Preview output is 48 kHz stereo 16-bit in stream mode, sized by the chunk length
		// computed in prepare.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
		                            48000,
		                            AudioFormat.CHANNEL_CONFIGURATION_STEREO,
		                            AudioFormat.ENCODING_PCM_16BIT,
		                            bufferSize,
		                            AudioTrack.MODE_STREAM);

		audioTrack.play();

		while (!soundDone && !terminated) {

			// Start/resume playback
            if (! playing){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // With no clips, the end of the song ends the audio loop.
            if (noVideo && bgmDecoder.outputEnded){
                break;
            }

			advance = false;

			if (!encoding) {
				// Audio starts once the video loop has produced a time; all ready chunks are then
				// written before sleeping.
				if ((segmentStartUs > 0) || (ptsBaseUs > 0)) {
					// Preview audio starts only once a video time exists, then writes every ready
					// mix until durationLimit is near.
					while (canMix(parallel) && (frameInput.getDurationLimit() <= 0 || ((frameInput.getDurationLimit() * 1000 * 1000) - encodedUs) >= 100000)) {

						mixSamples(parallel);

						audioTrack.write(mixedSamples, 0, bufferSize / 2);

						mixReady = true;

						// Each chunk advances the audio clock by bufferSize * 21333 / 4096 µs, for
						// example 21333 for 4096 bytes and 42666 for 8192.
						encodedUs += (long) (bufferSize * 21333 / 4096);
						advance = true;
					}
				}
			}
			else {
				if (frameInput.getDurationLimit() > 0 && (((frameInput.getDurationLimit() * 1000 * 1000) - encodedUs) < 100000)) {
					break;
				}

				if (canMix(parallel) && (encodedUs <= segmentStartUs || encodedUs <= ptsBaseUs)) {
					if (encoder.ready) {

						mixSamples(parallel);

						synchronized (codecLock) {
							// Feed encoder
							while (!encoder.encodeAudio(pcmBytes, encodedUs)) {
								if (stopping) {
									break;
								}
							}
						}

						mixReady = true;

						encodedUs += frameDurationUs;
						advance = true;
					}
				}
			}

			// A round that wrote nothing sleeps before trying again.
			if (!advance) {
				try {
					if (!encoding) {
						Thread.sleep(10);
					} else {
						Thread.sleep(30);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Flush remaining audio into the encoder
		if (encoding) {
			while (canMix(parallel) && ( encodedUs <= segmentStartUs || encodedUs <= ptsBaseUs || !stopping)
					&& (frameInput.getDurationLimit() <= 0 || ((frameInput.getDurationLimit() * 1000 * 1000) - encodedUs) >= 100000)) {

				mixSamples( parallel);

				synchronized (codecLock) {
					// Feed encoder
					while (!encoder.encodeAudio(pcmBytes, encodedUs)) {}
				}

				mixReady = true;

				encodedUs += frameDurationUs;
			}
			synchronized (codecLock) {
				// Feed encoder
                encoder.encodeAudio(null, encodedUs);
            }
        }

		// Waits for decodeSound to end before the song decoder is stopped, as it still fills it.
		while (!soundDone){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Deactivate SoundDecoders
		if (!bgmDecoder.silent && ! usesExternalAudio()) {
			synchronized (codecLock) {
                bgmDecoder.stop();
                bgmDecoder.release();
            }
		}

		if (encoding){
			// Feed encoder
			while (encoder.encodeAudio(null, 0)) {
			}
		}

		if (encoder != null) {
			encoder.signalEndOfStream(true);
		}

		// Deactivate SoundDecoders
		synchronized (codecLock) {
            if (!bgmDecoder.silent && !usesExternalAudio()) {
                bgmDecoder.stop();
                bgmDecoder.release();
			}
		}

		Log.d(tag, "Finished sound encoding");

		// Queued samples are dropped so nothing plays after the loop has ended.
		if (!encoding && audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
		}

		// done lets runParallelPreview and runSequentialPreview exit their final wait and release
		// the decoders and the AudioTrack, so it is set only when this thread is done with them.
		done = true;
	}

	@Override
	protected void decodeSound() {

        // Waits until a render loop has set running before touching the decoders.
        while (!running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

		boolean stopped = false;
		boolean advance;
		boolean allDecodersReady;


		while (!stopped && !terminated) {

			// Start/resume playback
			if (!playing){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			advance = false;

			// Render sound
			if (parallel){
				// Each active clip that has not ended is filled; a true result from
				// fillPcmWithInput counts as progress.
				for (int i=0;i<decoderCount;i++) {
					if (active[i] && !soundDecoders[i].outputEnded && soundDecoders[i].fillPcmWithInput(0)){
						advance = true;
					}
				}
			}
			else{
				// In sequential mode only the current clip's sound is decoded.
				advance = active[primaryIndex] && soundDecoders[primaryIndex].fillPcmWithInput(0);
			}

			if (bgmDecoder.fillPcmWithInput(0)){
				advance = true;
			}

			// Decoding ends once every active clip has either ended its video or its sound output.
			allDecodersReady = true;
			for (int i=0;i<decoderCount;i++) {
				if (active[i] && !videoDecoders[i].endOfStream && !soundDecoders[i].outputEnded) {
					allDecodersReady = false;
				}
			}

			// Keep decoding the background music while it is the only audio source
			if ((noVideo || usesExternalAudio()) && ! bgmDecoder.silent && ! bgmDecoder.outputEnded) {
				allDecodersReady = false;
			}

			if (allDecodersReady){
				stopped = true;
			}

			// After progress the next round starts at once; otherwise it stops when stopping is
			// set or sleeps 30 ms.
			if (advance){
				continue;
			}

			if (stopping){
				break;
			}

			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.d(tag, "Finished sound decoding");

		// renderSound waits for this before stopping and releasing the song decoder.
		soundDone = true;
	}

	public void release() {
		// Only drops references; the threads are not interrupted or joined here.
		renderExecutor = null;
		decodeSoundExecutor = null;
		soundExecutor = null;
		context = null;
		frameInput = null;
		if (outputRenderer != null){
			outputRenderer.frameInput = null;
			outputRenderer = null;
		}
		try{
			soundDecodeThread = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try{
			soundRenderThread = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try{
			renderThread = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
}
