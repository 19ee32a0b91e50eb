/*
 * Forwards clicks on the btnWeChat view, after the base class filters rapid repeats, to the
 * activity's share handler.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;

final class ShareActivity$$ViewInjector$7 extends DebouncingOnClickListener {
  final ShareActivity activity;

  ShareActivity$$ViewInjector$7(ShareActivity activity) {
    this.activity = activity;
  }

  @Override public void doClick(View view) {
    // The view must be a Button; getShareFor then maps its id to a service.
    activity.onShareButtonClicked((Button) view);
  }
}
