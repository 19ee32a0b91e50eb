/*
 * Butter Knife binder for YouTubePlayerActivity. inject looks up four required views in source and
 * assigns them to the target's fields, failing when an id is missing. reset nulls the same four
 * fields so the views are no longer held.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import co.mixcord.picplaypost.china.R;

import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Binds the player view, the two texts and the download overlay of the YouTube player layout.
 */
public class YouTubePlayerActivity$$ViewInjector {
  public static void inject(Finder finder, final YouTubePlayerActivity target, Object source) {
    target.youTubePlayerView = (YouTubePlayerView) finder.findRequiredView(source, R.id.idYTYoutubePlayerView, "field 'youTubePlayerView'");
    target.title = (TextView) finder.findRequiredView(source, R.id.idYTTitle, "field 'title'");
    target.description = (TextView) finder.findRequiredView(source, R.id.idYTDescription, "field 'description'");
    // The download overlay is kept as a plain View, so no cast is applied.
    target.progressBarDownloadingVideo = finder.findRequiredView(source, R.id.idDownloadProgressBar, "field 'progressBarDownloadingVideo'");
  }

  public static void reset(YouTubePlayerActivity target) {
    target.youTubePlayerView = null;
    target.title = null;
    target.description = null;
    target.progressBarDownloadingVideo = null;
  }
}
