/*
 * Binds FeedActivity's progressBar and gridView to their layout views by id, and reset clears both
 * again.
 */
package com.cyrotro.picplaypost.ui;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class FeedActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.cyrotro.picplaypost.ui.FeedActivity target, Object source) {
    // findRequiredView fails if the id is missing, and the quoted text only names the field in
    // that error.
    target.progressBar = finder.findRequiredView(source, R.id.idProgressBarForPullRefresh, "field 'progressBarForListPullRefresh'");
    target.gridView = (com.cyrotro.picplaypost.ui.controls.listview.GridViewForGiphy) finder.findRequiredView(source, R.id.idGridViewForFeed, "field 'gridView'");
  }

  public static void reset(com.cyrotro.picplaypost.ui.FeedActivity target) {
    target.progressBar = null;
    target.gridView = null;
  }
}
