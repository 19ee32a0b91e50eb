package com.cyrotro.picplaypost.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.picplaypost.PicPlayPostModule;
import com.cyrotro.picplaypost.manager.share.Gallery;
import com.cyrotro.picplaypost.manager.share.Share;
import com.cyrotro.picplaypost.manager.share.ShareManager;
import com.cyrotro.picplaypost.manager.share.ShareViewModel;
import com.cyrotro.picplaypost.utils.StoreUtils;

import java.util.List;

import rx.Subscription;
import rx.android.observables.AndroidObservable;

/**
 * Screen that renders the current project and hands it to a chosen share target, showing progress
 * and a cancel option while rendering runs.
 */
public class ShareActivity extends PPPBaseActivity {

    private static String TAG = "ShareActivity";

    private Subscription statusSubscription;
    private Subscription progressSubscription;
    private Subscription exportingSubscription;
    private Subscription errorSubscription;

    ShareViewModel viewModel;
    private ShareManager shareManager;
    Playground playground;

    private ShareActivity activity;

    /**
     * Set once per render when progress first passes 10 for a non-premium user, so onPremiumReset
     * runs only once. Both showRenderingState and showIdleState clear it.
     */
    boolean progressTriggered = false;

    // Views below are bound by ShareActivity$$ViewInjector
    View renRenButton;
    TextView statusText;
    TextView cancelText;
    ProgressBar progressBar;

    List<Button> shareButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        ButterKnife.inject(this);

        activity = this;

        viewModel = new ShareViewModel(this);
        // Each view-model stream is bound to this activity. The four subscriptions are released in
        // onDestroy.
        statusSubscription = AndroidObservable.bindActivity(this, viewModel.getStatusText()).subscribe(new ShareActivity$1(this));

        // The share manager gets the saved state so it can restore itself after the activity is
        // recreated.
        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);
        playground = PicPlayPostModule.getInstance().getPlayground();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The bar is determinate on a 0..100 scale, matching the progress values pushed by the
        // view model.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        progressSubscription = AndroidObservable.bindActivity(this, viewModel.getProgress()).subscribe(new ShareActivity$2(this));

        exportingSubscription = AndroidObservable.bindActivity(this, viewModel.exporting()).subscribe(new ShareActivity$3(this));

        errorSubscription = AndroidObservable.bindActivity(this, viewModel.error()).subscribe(new ShareActivity$4(this));

        // Calls the base class directly so this screen's own premium handling is not involved at
        // creation.
        super.onPremiumChanged();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int SHARE_COUNT_MIN_REQUEST = 5;
        int sharesNumber = settings.getInt("KEY_SHARES_NO", 0);
        if (!settings.getBoolean("KEY_RATE_INITIATED", false) && (sharesNumber > 0)) {
            if (sharesNumber == SHARE_COUNT_MIN_REQUEST - 1) {
                // no action is taken at this share count
            }
        }

        // For video projects, the RenRen and SMS buttons are passed through selectedIdSetter,
        // which disables the button whose id matches.
        if (viewModel != null && viewModel.isVideo()) {
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnRenRen);
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnSMS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request 555 is consumed here. Neither the share manager nor the
        // playground sees it.
        if (requestCode == 555 && resultCode == RESULT_OK) {
            return;
        }

        // The share manager sees every other result first, then the playground.
        shareManager.onActivityResult(requestCode, resultCode, data);
        playground.onActivityResult(this, requestCode, resultCode, data);


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        shareManager.onSaveInstanceState(savedInstanceState);
    }

    public void galleryButtonClicked(android.view.View v) {
        // Video asks whether to optimize quality or minimize size. A photo goes straight to the
        // gallery at full size.
        if (viewModel.isVideo()) {
            String[] options = {
                    getString(R.string.dialog_option_optimize_quality),
                    getString(R.string.dialog_option_minimize_size),
                    getString(R.string.dialog_option_cancel)
            };

            ListAdapter optionsListAdapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_list_item_1,
                    options);

            new AlertDialog.Builder(this)
                    .setAdapter(optionsListAdapter, new ShareActivity$5(this)).show();
        } else {
            viewModel.renderAndShare(new Gallery(this, false));
        }
    }

    public void onShareButtonClicked(android.widget.Button button) {
        Share selectedShare = getShareFor(button);
        // The render starts only if the share target is usable. Otherwise the missing-app dialog
        // is shown instead.
        if (ensureShareAvailable(selectedShare)) {
            viewModel.renderAndShare(selectedShare);
        }
    }

    public void onCancelButtonClicked(android.widget.TextView view) {
        // Rendering is paused while the dialog is open. Yes cancels it, No resumes it.
        viewModel.pause();
        int message = viewModel.isVideo() ? R.string.dialog_summary_cancel_share_video : R.string.dialog_summary_cancel_share_photo;
        new AlertDialog.Builder(ShareActivity.this)
                .setTitle(R.string.dialog_title_cancel_share)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_delete_yes, new ShareActivity$7(this))
                .setNegativeButton(R.string.dialog_delete_no, new ShareActivity$6(this)).show();
    }

    /**
     * Passes a Boolean to setEnabled on each share button.
     */
    static final ButterKnife.Setter<View, Boolean> enabledSetter = new ShareActivity$8();

    /**
     * Disables only the button whose view id equals the passed id. The others are left unchanged.
     */
    static final ButterKnife.Setter<View, Integer> selectedIdSetter = new ShareActivity$9();

    /**
     * Blocks new shares and keeps the screen awake for the length of the render.
     */
    protected void showRenderingState() {
        ButterKnife.apply(shareButtons, enabledSetter, false);

        progressTriggered = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enabling every button undoes the video-only disabling, so it is applied again right
     * after.
     */
    protected void showIdleState() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.INVISIBLE);
        statusText.setText("");
        ButterKnife.apply(shareButtons, enabledSetter, true);

        if (viewModel != null && viewModel.isVideo()) {
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnRenRen);
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnSMS);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressTriggered = false;

        // Non-premium users get the tracking stopped and the premium state re-evaluated after each
        // render ends.
        if (!isPremium()) {
            onTrackingStopped();
            onPremiumChanged();
        }
    }

    @SuppressLint("StringFormatMatches")
    protected void showMissingAppDialog(final Share share) {
        final String name = share.getName();
        // These share targets get a plain notice with only an OK button. All others get an install
        // option that opens a store page.
        if (name.contains("WeiboSina") || name.contains("RenRen")) {
            final String message = name + " " + getString(R.string.dialog_china_missing_app);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new ShareActivity$10(this)).show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(String.format(getString(R.string.dialog_summary_missing_app), share.getName(), StoreUtils.getStoreName(this)))
                    .setPositiveButton(R.string.dialog_option_missing_app_install, new ShareActivity$12(this, share))
                    .setNegativeButton(R.string.dialog_option_missing_app_cancel, new ShareActivity$11(this)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Up navigation also cancels any render and drops the keep-awake flag, matching the
        // back-button path.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            viewModel.cancel();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        viewModel.cancel();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onBackPressed();
    }

    //region Activity lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        shareManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shareManager.onPause();
    }

    @Override
    public void onDestroy() {
        // The subscriptions are released before the view model is cancelled, so the final state
        // changes do not reach the views being torn down.
        shareManager.onDestroy();
        progressSubscription.unsubscribe();
        statusSubscription.unsubscribe();
        exportingSubscription.unsubscribe();
        errorSubscription.unsubscribe();

        viewModel.cancel();

        super.onDestroy();
    }

    //endregion

    private boolean ensureShareAvailable(Share share) {
        // Internal targets such as the gallery are always available. External ones need their
        // package installed.
        if (!share.isExternalShare() || StoreUtils.isPackageInstalled(this, share.getPackageName())) {
            return true;
        } else {
            showMissingAppDialog(share);
            return false;
        }
    }

    private Share getShareFor(android.view.View button) {
        SocialService service;

        switch (button.getId()) {
            case R.id.btnEmail:
                service = SocialService.EMAIL;
                break;
            case R.id.btnSMS:
                service = SocialService.MMS;
                break;
            case R.id.btnGallery:
                service = SocialService.GALLERY;
                break;
            case R.id.btnSinaWeibo:
                service = SocialService.SINA_WEIBO;
                break;
            case R.id.btnQQ:
                service = SocialService.QQ;
                break;
            case R.id.btnWeChat:
                service = SocialService.WECHAT;
                break;
            case R.id.btnRenRen:
                service = SocialService.RENREN;
                break;
            // Any unmapped button id falls back to SocialService.OTHER.
            default:
                service = SocialService.OTHER;
        }

        return shareManager.getShare(service);
    }
}
