/*
 * Fills PreviewFragment's view fields from a root view or activity through ButterKnife's Finder,
 * and attaches the container's touch listener and the play button's click listener. inject must
 * run before the fragment uses any of these fields. reset sets them all back to null so the
 * fragment keeps no views once its layout is gone.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class PreviewFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.fragments.PreviewFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is not in the layout, and the error names the field. Each
    // cast fails if the layout uses a different widget type.
    view = finder.findRequiredView(source, R.id.mainContainer, "field 'mainContainer' and method 'containerTouched'");
    target.mainContainer = (RelativeLayout) view;
    // Every touch on the container goes to containerTouched.
    view.setOnTouchListener(new PreviewFragment$$ViewInjector$1(target));
    target.progressContainer = (RelativeLayout) finder.findRequiredView(source, R.id.progressContainer, "field 'progressContainer'");
    target.currentText = (TextView) finder.findRequiredView(source, R.id.txCrt, "field 'currentText'");
    target.textLeft = (TextView) finder.findRequiredView(source, R.id.txLeft, "field 'textLeft'");
    target.seekBar = (SeekBar) finder.findRequiredView(source, R.id.skPreviewProgress, "field 'seek'");
    // A click on the play button runs togglePlayback through the debouncing listener.
    view = finder.findRequiredView(source, R.id.btnPlay, "field 'playButton' and method 'playButtonClicked'");
    target.playButton = (ImageView) view;
    view.setOnClickListener(new PreviewFragment$$ViewInjector$2(target));
  }

  /**
   * Only the fragment's references are cleared; the listeners set in inject stay on the views.
   */
  public static void reset(com.cyrotro.picplaypost.ui.fragments.PreviewFragment target) {
    target.mainContainer = null;
    target.progressContainer = null;
    target.currentText = null;
    target.textLeft = null;
    target.seekBar = null;
    target.playButton = null;
  }
}
