/*
 * Binds ShareActivity's views and click handlers from its inflated layout. inject looks up each id
 * through the Finder, stores views in the activity's package-private fields, and attaches one
 * listener object per clickable view; reset nulls those fields again. findRequiredView fails with
 * the given description when an id is absent, so every id used here must exist in the layout. The
 * activity calls inject right after setContentView, and the bound fields are null until then.
 */
package com.cyrotro.picplaypost.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

public class ShareActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ShareActivity target, Object source) {
    // The field is typed View, so no cast is needed here; the same view is looked up again below
    // for shareButtons, where it must be a Button.
    target.renRenButton = finder.findRequiredView(source, R.id.btnRenRen, "field 'btnRenRen' and method 'shareButtonClicked'");
    target.renRenButton.setOnClickListener(
      new ShareActivity$$ViewInjector$1(target)
    );
    // Reused holder for each view whose click listener is attached just after its lookup.
    View view;
    view = finder.findRequiredView(source, R.id.txCancel, "field 'mTxCancel' and method 'cancelButtonClicked'");
    target.cancelText = (TextView) view;
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$2(target)
    );
    target.statusText = (TextView) finder.findRequiredView(source, R.id.txRenderingStatus, "field 'mTxStatus'");
    target.progressBar = (ProgressBar) finder.findRequiredView(source, R.id.pbRendering, "field 'mPbRendering'");
    view = finder.findRequiredView(source, R.id.btnGallery, "method 'galleryButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$3(target)
    );
    view = finder.findRequiredView(source, R.id.btnEmail, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$4(target)
    );
    view = finder.findRequiredView(source, R.id.btnSMS, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$5(target)
    );
    view = finder.findRequiredView(source, R.id.btnSinaWeibo, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$6(target)
    );
    view = finder.findRequiredView(source, R.id.btnWeChat, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$7(target)
    );
    view = finder.findRequiredView(source, R.id.btnQQ, "method 'shareButtonClicked'");
    view.setOnClickListener(
      new ShareActivity$$ViewInjector$8(target)
    );
    // Collects seven views, in this fixed order, into the list that ShareActivity enables,
    // disables and filters by id; each must be a Button, including btnGallery even though its
    // click goes to a separate handler.
    target.shareButtons = ButterKnife.Finder.listOf(new Button[] {(Button) finder.findRequiredView(source, R.id.btnGallery, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnEmail, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnSMS, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnRenRen, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnSinaWeibo, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnQQ, "shareButtons"), (Button) finder.findRequiredView(source, R.id.btnWeChat, "shareButtons")});
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views.
   */
  public static void reset(ShareActivity target) {
    target.renRenButton = null;
    target.cancelText = null;
    target.statusText = null;
    target.progressBar = null;
    target.shareButtons = null;
  }
}
