/*
 * Forwards clicks on the btnGallery view, after rapid repeats are filtered, to
 * galleryButtonClicked, passing the view uncast.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

final class ShareActivity$$ViewInjector$3 extends DebouncingOnClickListener {
  final ShareActivity activity;

  ShareActivity$$ViewInjector$3(ShareActivity activity) {
    this.activity = activity;
  }

  @Override public void doClick(View view) {
    activity.galleryButtonClicked(view);
  }
}
