/*
 * Binds the four view fields of GiphyPlayerActivity to views found by resource id through a
 * ButterKnife finder, and clears them again. inject must run after the layout is set, because
 * findRequiredView fails when an id is not in the view tree.
 */
package com.cyrotro.picplaypost.ui;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class GiphyPlayerActivity$$ViewInjector
{
  public static void inject (ButterKnife.Finder finder, GiphyPlayerActivity target, Object source)
  {
    target.videoView = (VideoView) finder.findRequiredView(source, R.id.idGiphyPlayerVideoView, "field 'video'");
    target.textView = (TextView) finder.findRequiredView(source, R.id.idGiphyPlayerTextView, "field 'textView'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.idGiphyPlayerDowloadPB, "field 'progressBar'");
    target.container = (RelativeLayout) finder.findRequiredView(source, R.id.idGiphyPlayerMediaGroup, "field 'container'");
  }

  /**
   * Nulls the same four fields that inject assigns, so the activity stops holding its views.
   */
  public static void reset (GiphyPlayerActivity target)
  {
    target.videoView = null;
    target.textView = null;
    target.progressBar = null;
    target.container = null;
  }
}
