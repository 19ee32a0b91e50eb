package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Used to switch off one specific button in the share list.
 */
final class ShareActivity$9 implements ButterKnife.Setter<View, Integer> {
    @Override
    public void set(View view, Integer value, int index) {
        int viewId = view.getId();
        // The Integer is unboxed here, so a null id would throw.
        if(value == viewId){
            view.setClickable(false);
            view.setEnabled(false);
            view.invalidate();
        }
    }
}
