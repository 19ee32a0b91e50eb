/*
 * Passes every touch on the view it is set on to the fragment's containerTouched and returns that
 * result, which is false, so the touch is not consumed.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

final class PreviewFragment$$ViewInjector$1 implements View.OnTouchListener {
    final PreviewFragment fragment;

    PreviewFragment$$ViewInjector$1(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return fragment.containerTouched(view, motionEvent);
    }
}
