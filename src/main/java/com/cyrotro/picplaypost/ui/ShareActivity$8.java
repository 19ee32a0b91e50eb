package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Enables or disables each view with the Boolean passed to it.
 */
final class ShareActivity$8 implements ButterKnife.Setter<View, Boolean> {
    @Override
    public void set(View view, Boolean value, int index) {
        view.setEnabled(value);
    }
}
