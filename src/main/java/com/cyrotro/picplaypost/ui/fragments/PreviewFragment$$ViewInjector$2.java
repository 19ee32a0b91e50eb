/*
 * Click listener that runs the fragment's togglePlayback; the ButterKnife debouncing base class
 * drops clicks that come in quick succession.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class PreviewFragment$$ViewInjector$2 extends DebouncingOnClickListener {
    final PreviewFragment fragment;

    PreviewFragment$$ViewInjector$2(PreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void doClick(View view) {
        fragment.togglePlayback();
    }
}
