/*
 * Fills GiphyAdapter.Holder's six view fields from views found by id in a row, and reset sets the
 * same six fields back to null. GiphyAdapter.Holder reaches inject through ButterKnife.inject in
 * its constructor. findRequiredView fails when an id is missing from the row, and the description
 * string names the field in that failure.
 */
package com.cyrotro.picplaypost.ui.adapters;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class GiphyAdapter$Holder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final GiphyAdapter.Holder target, Object source) {
    target.progressBar = finder.findRequiredView(source, R.id.idGiphyPb, "field 'progressBar'");
    target.detailButton = (Button) finder.findRequiredView(source, R.id.idGiphyDetial, "field 'detailButton'");
    target.downloadButton = (Button) finder.findRequiredView(source, R.id.idGiphyDownLoad, "field 'downLoadButton'");
    target.image = (ImageView) finder.findRequiredView(source, R.id.idGiphyImageView, "field 'image'");
    target.video = (VideoView) finder.findRequiredView(source, R.id.idGiphyVideoView, "field 'video'");
    target.controlGroup = (ViewGroup) finder.findRequiredView(source, R.id.idGiphyControlGroup, "field 'controlGroup'");
  }

  public static void reset(GiphyAdapter.Holder target) {
    target.progressBar = null;
    target.detailButton = null;
    target.downloadButton = null;
    target.image = null;
    target.video = null;
    target.controlGroup = null;
  }
}
