package com.cyrotro.picplaypost.ui.fragments;

import android.view.KeyEvent;
import android.view.View;

/**
 * Stops the preview on back but returns false so normal back handling still runs.
 */
class PreviewFragment$2 implements View.OnKeyListener {
    final PreviewFragment fragment;

    PreviewFragment$2(PreviewFragment fragment) {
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
