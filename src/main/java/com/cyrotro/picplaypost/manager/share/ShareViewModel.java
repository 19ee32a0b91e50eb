/*
 * Renders the current frame to a file and hands it to a Share target, reporting status text,
 * progress, the export flag and errors through subjects that the screen observes. renderAndShare
 * reuses a cached render or a cached playground upload when it can, and otherwise renders an image
 * or a video. share then runs an optional preparation step, waits for a resume event on
 * sharingStream, and asks the target to share. pause, resume and cancel push events into that
 * stream, and the last render and the last upload are cached across calls.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Event;
import com.cyrotro.picplaypost.bo.PPPFrameInstance;
import com.cyrotro.picplaypost.imagerender.ImageRenderer;
import com.cyrotro.picplaypost.imagerender.ImageRendererListener;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.manager.RenderManager;
import com.cyrotro.picplaypost.rendering.VideoRenderer;
import com.cyrotro.picplaypost.rendering.common.GLVideoFactory;
import com.cyrotro.picplaypost.rendering.common.IVideoRendererListener;
import com.cyrotro.picplaypost.utils.RenderingInfoFactory;
import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class ShareViewModel {
	private static final String TAG = "ShareViewModel";
	Activity activity;

	/**
	 * Publish subjects only deliver to observers already subscribed, so the screen must subscribe
	 * before renderAndShare to see status, progress, export and error values.
	 */
	PublishSubject<String> statusText;
	PublishSubject<Integer> updateProgress;
	PublishSubject<Boolean> exporting;
	PublishSubject<String> errorStream;
	/**
	 * A behavior subject replays its latest event to new subscribers, so a resume sent before the
	 * share step subscribes is still seen there.
	 */
	BehaviorSubject<Event> sharingStream;

	private ApplicationState state;
	private PPPFrameInstance frameInstance;
	private Subscription currentRendering;

	/**
	 * Last rendered file, paired with a copy of the target settings used for it, so a later share
	 * can skip rendering.
	 */
	UrlShare lastRendered;
	/**
	 * Last playground upload result; once set, later playground targets reuse its URL instead of
	 * preparing the file again.
	 */
	UrlShare lastUploadedToPlayground;

	/**
	 * The frame instance is read once here, so a frame set later is not seen; a null frame makes
	 * renderAndShare report a session error.
	 */
	public ShareViewModel(Activity activity) {
		this.activity = activity;
		statusText = PublishSubject.create();
		updateProgress = PublishSubject.create();
		exporting = PublishSubject.create();
		state = (ApplicationState) activity.getApplicationContext();
		frameInstance = state.getFrameInstance();
		sharingStream = BehaviorSubject.create();
		errorStream = PublishSubject.create();

		// Logging
		Timber.tag(TAG);
	}

	public Observable<Integer> getProgress() {
		return updateProgress.asObservable();
	}

	public Observable<String> getStatusText() {
		return statusText.asObservable();
	}

	public Observable<Boolean> exporting() {
		return exporting.asObservable();
	}

	public Observable<String> error() {
		return errorStream.asObservable();
	}

	/**
	 * The order of the checks matters: a missing frame stops with an error, a cached upload for a
	 * playground target wins next, then matching render settings reuse the file, and only
	 * otherwise is a new render started. Example: a video already rendered and uploaded, shared
	 * again to a playground target, reaches share with the cached file URL, and share then swaps
	 * in the cached playground URL.
	 */
	public void renderAndShare(Share mode) {
		if (frameInstance == null)
			errorStream.onNext(FlambeSDKException.sessionException()
					.getLocalizedMessage(activity));
		else if (lastRendered != null && lastUploadedToPlayground != null && mode.willUploadToPlayground(isVideo()))
			share(Observable.just(lastRendered.url), mode);
		else if (lastRendered != null
				&& lastRendered.share.isRenderedTheSame(mode))
			share(Observable.just(lastRendered.url), mode);
		else
			share(render(mode), mode);
	}

	private Observable<String> render(final Share mode) {
		return (isVideo() ? renderVideo(mode) : renderImage(mode))
				.doOnNext(new Action1<String>() {

					@Override
					public void call(String url) {
						// Stores a copy of the settings rather than the live target, so a later
						// isRenderedTheSame check compares against what was actually rendered.
						lastRendered = new UrlShare(url, mode.copySettings());
					}

				});
	}

	private Observable<String> renderImage(Share mode) {
		statusText.onNext(activity.getResources().getString(R.string.label_render_image));
		RenderManager manager = new RenderManager();
		ImageRenderer renderer = new ImageRenderer(activity, frameInstance,
				mode.isSquareFormat());
		renderer.setListener(new ImageRendererListener() {
			@Override
			public void onProgressChanged(int progress) {
				updateProgress.onNext(progress);
				// The percent is appended to the label, e.g. progress 40 shows the label followed
				// by "40%".
				statusText.onNext(activity.getString(R.string.label_render_image) + progress + "%");
			}
		});
		return manager.renderImage(activity, renderer, mode.saveToGallery());
	}

	private Observable<String> renderVideo(Share mode) {
		statusText.onNext(activity.getString(R.string.label_render_video));
		RenderManager manager = new RenderManager();

		GLVideoFactory factory = new GLVideoFactory(activity, frameInstance,
				mode.isSquareFormat(), mode.saveToGallery(),
				mode.isReduceVideoSize());
		VideoRenderer renderer = new VideoRenderer(activity);
		
		// Floored at 1 so the progress division never divides by zero; active music in the media
		// cache supplies the duration when the frame has no video.
		final long max = Math
				.max(
						(!frameInstance.hasVideo() && state.getMediaCache().hasAudio() && state
								.getMediaCache().getAudioItem().isActive()) ? state
								.getMediaCache().getAudioItem().getDuration()
								: RenderingInfoFactory.getTotalDuration(activity, frameInstance),
						1);

		renderer.setListener(new IVideoRendererListener() {
			@Override
			public void onProgressChanged(long currentMs) {
				// -2 is reported once rendering is done and post-processing runs
				if (currentMs != -2L) {
					// Progress is position over total duration, capped at 100. Example: 4500 ms of
					// a 9000 ms total gives round(0.5 * 100) = 50, and positions past the total
					// still show 100.
					long progress = Math.min(100,
							Math.round(((double) currentMs / (double) max) * 100));
					updateProgress.onNext((int) progress);
					statusText.onNext(activity
							.getString(R.string.label_render_video) + progress
							+ "%");
					Log.d(TAG, "Current video ms: " + currentMs);
				}
			}

			@Override
			public void onFirstFrameDrawn() {

			}

		});

		// The target's duration limit and gallery choice are passed to the render manager along
		// with the factory.
		return manager.renderVideo(activity, renderer, mode.saveToGallery(),
				mode.durationLimitInSeconds(), factory);
	}

	/**
	 * True when the frame holds video or the media cache holds active music, so a still frame with
	 * music still renders as video.
	 */
	public boolean isVideo() {
		return frameInstance.hasVideo()
				|| (state.getMediaCache().hasAudio() && state.getMediaCache().getAudioItem()
						.isActive());
	}

	private void share(Observable<String> urlObservable, final Share share) {
		// A resume event is pushed here so the wait on sharingStream further down passes, unless a
		// pause arrives before the file is ready.
		exporting.onNext(true);
		sharingStream.onNext(Event.resume());
		// Kept so that cancel can unsubscribe the whole chain.
		currentRendering = AndroidObservable
				.bindActivity(activity, urlObservable)
				.doOnNext(new Action1<String>() {
					@Override
					public void call(String url) {
						// The upload label is shown only when an upload will really run, meaning
						// no playground URL is cached yet.
						if (share.willUploadToPlayground(isVideo())
								&& lastUploadedToPlayground == null)
							statusText.onNext(activity
									.getString(R.string.label_upload));
					}
				})
				.flatMap(new Func1<String, Observable<String>>() {
					@Override
					public Observable<String> call(String url) {
						// A cached playground URL skips preparation. Otherwise video is prepared
						// with analytics metadata and images without it, and both report into the
						// same progress subject.
						return (lastUploadedToPlayground != null && share
								.willUploadToPlayground(isVideo())) ? Observable
								.just(lastUploadedToPlayground.playgroundUrl)
								: isVideo() ? share.prepareVideo(url,
										getMetaData(share), updateProgress)
										: share.prepareImage(url,
												updateProgress);
					}
				})
				.doOnNext(new Action1<String>() {
					@Override
					public void call(String url) {
						if (share.willUploadToPlayground(isVideo())) {
							lastUploadedToPlayground = new UrlShare(share, url);
						}
					}
				})
				.subscribeOn(Schedulers.io())
				.flatMap(new Func1<String, Observable<Share.Event>>() {
					@Override
					public Observable<Share.Event> call(final String url) {
						// The prepared URL waits here for the latest or next resume event, so a
						// paused share holds until resume; take(1) makes it share only once even
						// if resume is sent again.
						return sharingStream
								.asObservable()
								.filter(new Func1<Event, Boolean>() {
									@Override
									public Boolean call(Event e) {
										return e.isResume();
									}
								})
								.take(1)
								.flatMap(new Func1<Event, Observable<Share.Event>>() {
									@Override
									public Observable<Share.Event> call(Event e) {
										Timber.i("Sharing to %s",
												share.toString());
										return isVideo() ? share
												.shareVideo(url) : share
												.shareImage(url);
									}
								});
					}
				}).subscribe(new Action1<Share.Event>() {
					@Override
					public void call(Share.Event event) {
																		
						Timber.i("%s was %s", share.getName(),
								event.toString());

						// Only SHARED is tracked. CANCELED ends quietly, and the completion
						// handler clears the exporting flag.
						switch (event) {
						case SHARED:
							((ApplicationState) activity.getApplication())
									.trackSuccessfulShareEvent(share.toString());
							break;
						case CANCELED:
							break;
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable t) {
						Timber.e(t, t.getMessage());
						// Errors that are not SDK exceptions are wrapped as session exceptions, so
						// the error stream always receives a localized message.
						FlambeSDKException e = (t instanceof FlambeSDKException) ? (FlambeSDKException) t
								: FlambeSDKException.sessionException(t);
						errorStream.onNext(e.getLocalizedMessage(activity));
						exporting.onNext(false);
					}
				}, new Action0() {
					@Override
					public void call() {
						Timber.i("Finished sharing %s", share.toString());
						exporting.onNext(false);
					}
				});
	}

	/**
	 * Asks for micro, mini and full-screen thumbnails of the video at path and recycles each one
	 * at once, so no bitmap is kept; any failure is logged, not thrown.
	 */
	final void refreshThumbnails(String path) {
		try {
			Bitmap bitmap1 = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			Bitmap bitmap2 = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.MINI_KIND);
			Bitmap bitmap3 = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

			if (bitmap1 != null)
				bitmap1.recycle();
			if (bitmap2 != null)
				bitmap2.recycle();
			if (bitmap3 != null)
				bitmap3.recycle();
		} catch (Exception e) {
			Timber.e(e, "Refreshing thumbnails failed");
		}
	}

	public void pause() {
		// A pause makes the share step's filter wait until the next resume event.
		sharingStream.onNext(Event.pause());
	}

	public void resume() {
		sharingStream.onNext(Event.resume());
	}

	public void cancel() {
		// The cancel event goes out before unsubscribing. The exporting flag is cleared here
		// because unsubscribing does not run the completion handler.
		sharingStream.onNext(Event.cancel());
		if (currentRendering != null)
			currentRendering.unsubscribe();
		exporting.onNext(false);
	}

	public boolean showShare(Share share) {
		// Targets that cannot take images are offered only when the output is video.
		return share.canHandleImage() || isVideo();
	}

	public Map<String, Object> getMetaData(Share share) {
		return MixPanelManager.getInstance(activity).buildShareProperties(activity, share.getName());
	}

	/**
	 * Pairs a target with one of two URLs: the playground constructor fills playgroundUrl and the
	 * render constructor fills url, leaving the other null. The order of the arguments is what
	 * tells the two apart.
	 */
	class UrlShare {
		Share share;
		String playgroundUrl;
		String url;

		private UrlShare(Share share,
				String playgroundUrl) {
			this.share = share;
			this.playgroundUrl = playgroundUrl;
		}

		private UrlShare(String url, Share share) {
			this.url = url;
			this.share = share;
		}
	}
}
