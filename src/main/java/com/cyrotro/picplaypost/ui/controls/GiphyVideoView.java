/*
 * Video view that carries a weakly held owner view and a public currentIndex, both cleared by
 * every constructor; getOwner returns null when no owner is held or the owner has been collected.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

public class GiphyVideoView extends VideoView {
	private WeakReference<View> ownerRef;
	/**
	 * Public and writable by callers; every constructor sets it to -1.
	 */
	public int currentIndex;

	public GiphyVideoView(Context context) {
		super(context);
		reset();
	}

	public GiphyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}

	public GiphyVideoView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		reset();
	}
	
	private void reset() {
		ownerRef = null;
		currentIndex = -1;
	}
	
	public View getOwner() {
		return ownerRef != null ? ownerRef.get() : null;
	}
	
}
