/*
 * Forwards clicks on the txCancel view, after the base class filters rapid repeats, to the
 * activity's cancel handler.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

final class ShareActivity$$ViewInjector$2 extends DebouncingOnClickListener {
  final ShareActivity activity;

  ShareActivity$$ViewInjector$2(ShareActivity activity) {
    this.activity = activity;
  }

  @Override public void doClick(View view) {
    // The view must be a TextView or the cast throws.
    activity.onCancelButtonClicked((TextView) view);
  }
}
