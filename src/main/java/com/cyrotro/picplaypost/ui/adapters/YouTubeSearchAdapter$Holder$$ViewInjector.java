/*
 * Fills YouTubeSearchAdapter.Holder's image view and two text lines from views found by id, and
 * reset sets all three back to null. YouTubeSearchAdapter.Holder calls ButterKnife.inject before
 * building its AnimatedTarget around imageView.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class YouTubeSearchAdapter$Holder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final YouTubeSearchAdapter.Holder target, Object source) {
    target.imageView = (ImageView) finder.findRequiredView(source, R.id.idIYTImageView, "field 'imageView'");
    target.line1 = (TextView) finder.findRequiredView(source, R.id.idIYTTextView1, "field 'line1'");
    target.line2 = (TextView) finder.findRequiredView(source, R.id.idIYTTextView2, "field 'line2'");
  }

  public static void reset(YouTubeSearchAdapter.Holder target) {
    target.imageView = null;
    target.line1 = null;
    target.line2 = null;
  }
}
