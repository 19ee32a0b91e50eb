/*
 * Binds FeedPlayerActivity's view fields to layout views through ButterKnife and undoes the
 * binding. inject finds each view by id, casts it to the field's type and, for clickable views,
 * sets a listener that calls back into the activity. Four listeners go to onClick, one to
 * togglePlayback and one to openFrameEditor. reset nulls the same fields.
 */
package com.cyrotro.picplaypost.ui;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import co.mixcord.picplaypost.china.R;

public class FeedPlayerActivity$$ViewInjector {
  /**
   * Called through ButterKnife.inject in onCreate. Every view is required, and the string passed
   * with each id describes that binding in the error raised when the view is missing from the
   * layout.
   */
  public static void inject(Finder finder, final com.cyrotro.picplaypost.ui.FeedPlayerActivity target, Object source) {
    View view;
    // The avatar and the profile name both go to onClick, which tells them apart by view id.
    view = finder.findRequiredView(source, R.id.idOvalProfile, "field 'ovalProfile' and method 'onClick'");
    target.profileIcon = (ImageView) view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$1(target));
    view = finder.findRequiredView(source, R.id.idProfileName, "field 'profileName' and method 'onClick'");
    target.profileNameText = (TextView) view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$2(target));
    // Taps on the media area pause or resume the video through togglePlayback.
    view = finder.findRequiredView(source, R.id.idContainerMediaControllerGroup, "field 'conatinerGroupForMediaController' and method 'onClickForVideoContainer'");
    target.mediaControllerGroup = view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$3(target));
    target.sharedImageView = (ImageView) finder.findRequiredView(source, R.id.idImageViewForSharedImage, "field 'imageViewForImageShared'");
    target.sharedVideoView = (TextureView) finder.findRequiredView(source, R.id.idTextureViewForSharedVideo, "field 'textureViewForVideo'");
    target.mediaProgressBar = finder.findRequiredView(source, R.id.idMediaDownloadProgressBar, "field 'progressBarForMediaDownload'");
    target.videoControllerIcon = (ImageView) finder.findRequiredView(source, R.id.idVideoPlayerController, "field 'controllerForVideoPlayer'");
    target.descriptionText = (TextView) finder.findRequiredView(source, R.id.idMediaSharedDescription, "field 'descriptionOfMediaShared'");
    // Taps on the frame preview open the frame editor for the frame stored in this group's tag.
    view = finder.findRequiredView(source, R.id.idContainerForFrameLayoutGroup, "field 'containerGroupForFrameLayout' and method 'onClickForFrameSelector'");
    target.frameLayoutGroup = (ViewGroup) view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$4(target));
    target.followText = (TextView) finder.findRequiredView(source, R.id.idIGFollow, "field 'instaGramFollow'");
    target.likeCountText = (TextView) finder.findRequiredView(source, R.id.idNumOfLike, "field 'instaGramNumbersOfLike'");
    // The like group and the Instagram profile group also use onClick.
    view = finder.findRequiredView(source, R.id.idLikeFeedGroup, "field 'instagramLikeFeedGroup' and method 'onClick'");
    target.likeFeedGroup = view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$5(target));
    target.socialIcon = (ImageView) finder.findRequiredView(source, R.id.idIGIcon, "field 'socialProfileIcon'");
    view = finder.findRequiredView(source, R.id.idInstagramProfile, "field 'instagramFollowingGroup' and method 'onClick'");
    target.followingGroup = view;
    view.setOnClickListener(new FeedPlayerActivity$$ViewInjector$6(target));
    target.heartIcon = finder.findRequiredView(source, R.id.idIGHeart, "field 'instagramHearLikeing'");
    target.likeText = (TextView) finder.findRequiredView(source, R.id.idLikeText, "field 'instagramLikeText'");
  }

  /**
   * Clears every field that inject set, in the same order, so the views are no longer referenced.
   */
  public static void reset(com.cyrotro.picplaypost.ui.FeedPlayerActivity target) {
    target.profileIcon = null;
    target.profileNameText = null;
    target.mediaControllerGroup = null;
    target.sharedImageView = null;
    target.sharedVideoView = null;
    target.mediaProgressBar = null;
    target.videoControllerIcon = null;
    target.descriptionText = null;
    target.frameLayoutGroup = null;
    target.followText = null;
    target.likeCountText = null;
    target.likeFeedGroup = null;
    target.socialIcon = null;
    target.followingGroup = null;
    target.heartIcon = null;
    target.likeText = null;
  }
}
