/*
 * Binds the views of YoutubeSearchActivity from a layout source and clears them again. inject
 * looks up each required view by resource id and assigns it to the activity's field, and reset
 * nulls those same fields so the activity stops holding the views.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import co.mixcord.picplaypost.china.R;

public class YoutubeSearchActivity$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, which fails with the given description when the id
   * is absent from source, so the layout must hold all eight ids. The two media controller views
   * are gathered into one list so they can be shown or hidden together.
   */
  public static void inject(Finder finder, final YoutubeSearchActivity target, Object source) {
    target.backgroundContainer = finder.findRequiredView(source, R.id.idYTScrollContainer, "field 'bgScreen'");
    target.searchView = (SearchView) finder.findRequiredView(source, R.id.idYTSearchView, "field 'searchView'");
    target.listView = (ListView) finder.findRequiredView(source, R.id.idYTBouncyListView, "field 'listView'");
    target.searchingText = (TextView) finder.findRequiredView(source, R.id.idSearchYoutubeText, "field 'textSearchingYouTube'");
    target.cancelSearchButton = (TextView) finder.findRequiredView(source, R.id.idCancelSearch, "field 'btnCancelSearch'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.idRefreshProgressBar, "field 'pullDownProgressBar'");
    target.mediaPlayGroup = Finder.listOf(new View[]{
        finder.findRequiredView(source, R.id.idYT1stMediaController, "mediaPlayGroup"),
        finder.findRequiredView(source, R.id.idYT1stMediaControllerText, "mediaPlayGroup")});
  }

  /**
   * Nulls every field that inject assigned, the view list included.
   */
  public static void reset(YoutubeSearchActivity target) {
    target.backgroundContainer = null;
    target.searchView = null;
    target.listView = null;
    target.searchingText = null;
    target.cancelSearchButton = null;
    target.progressBar = null;
    target.mediaPlayGroup = null;
  }
}
