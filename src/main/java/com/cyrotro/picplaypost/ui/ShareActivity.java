/*
 * Screen from which a rendered photo or video is sent to a chosen share target. onCreate binds the
 * views, builds a ShareViewModel and subscribes four handlers to its status, progress, exporting
 * and error streams. The exporting stream switches the UI between a rendering state (share buttons
 * disabled, progress shown, screen kept on) and an idle state. Button clicks map a view id to a
 * Share from the ShareManager, check that the target app is installed, and ask the view model to
 * render and share; cancel pauses rendering and asks whether to stop or resume. Lifecycle and
 * activity-result callbacks are forwarded to the ShareManager, and onDestroy unsubscribes all four
 * streams and cancels the view model.
 */
package com.cyrotro.picplaypost.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.Toast;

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
import rx.functions.Action1;

public class ShareActivity extends PPPBaseActivity {

    private static String TAG = "ShareActivity";

    /**
     * Held so that onDestroy can unsubscribe them; all four are created in onCreate.
     */
    private Subscription statusSubscription;
    private Subscription progressSubscription;
    private Subscription exportingSubscription;
    private Subscription errorSubscription;

    /**
     * Package-private so the nested listeners can render, pause, resume and cancel through it.
     */
    ShareViewModel viewModel;
    private ShareManager shareManager;
    /**
     * Receives activity results and supplies the active session whose upload is cancelled along
     * with the render.
     */
    Playground playground;

    private ShareActivity activity;

    /**
     * Keeps the premium reset in the progress handler to at most once per render; each switch to
     * the rendering or idle state clears it.
     */
    boolean progressTriggered = false;

    // Views below are bound by ShareActivity$$ViewInjector
    View renRenButton;
    /**
     * These views are package-private so the injector and the nested handlers can reach them.
     */
    TextView statusText;
    TextView cancelText;
    ProgressBar progressBar;

    /**
     * Holds the seven share buttons; enabling and disabling are applied to all of them at once
     * through ButterKnife.apply.
     */
    List<Button> shareButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        // Must follow setContentView so the injector can find the views; every bound field is null
        // before this call.
        ButterKnife.inject(this);

        activity = this;

        viewModel = new ShareViewModel(this);
        // bindActivity delivers items on the Android main thread, so each handler can update views
        // directly.
        statusSubscription = AndroidObservable.bindActivity(this, viewModel.getStatusText()).subscribe(new StatusTextUpdater(this));

        // The saved bundle is handed to the manager, which also writes its own entries into the
        // bundle in onSaveInstanceState.
        shareManager = PicPlayPostModule.getInstance().createShareManager(this, savedInstanceState);
        playground = PicPlayPostModule.getInstance().getPlayground();

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The bar is determinate on a 0 to 100 scale; progress values from the view model are set
        // on it unchanged, so the threshold of 10 in the progress handler is read on this scale.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Besides moving the bar, this handler can trigger the premium reset once per render.
        progressSubscription = AndroidObservable.bindActivity(this, viewModel.getProgress()).subscribe(new ShareActivity$2(this));

        // A true value shows the rendering state and false the idle state.
        exportingSubscription = AndroidObservable.bindActivity(this, viewModel.exporting()).subscribe(new ExportingStateHandler(this));

        errorSubscription = AndroidObservable.bindActivity(this, viewModel.error()).subscribe(new ErrorToaster(this));

        super.onPremiumChanged();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int SHARE_COUNT_MIN_REQUEST = 5;
        int sharesNumber = settings.getInt("KEY_SHARES_NO", 0);
        if (!settings.getBoolean("KEY_RATE_INITIATED", false) && (sharesNumber > 0)) {
            if (sharesNumber == SHARE_COUNT_MIN_REQUEST - 1) {
                // no action is taken at this share count
            }
        }

        // For video, btnRenRen and btnSMS are disabled and made unclickable; showIdleState repeats
        // this because it re-enables every share button.
        if (viewModel != null && viewModel.isVideo()) {
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnRenRen);
            ButterKnife.apply(shareButtons, selectedIdSetter, R.id.btnSMS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With this request code and a successful result, the result is consumed here and neither
        // the manager nor the playground receives it.
        if (requestCode == 555 && resultCode == RESULT_OK) {
            return;
        }

        // Every other result goes to the manager first, then to the playground.
        shareManager.onActivityResult(requestCode, resultCode, data);
        playground.onActivityResult(this, requestCode, resultCode, data);


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Called after super so the manager adds its entries to the same bundle.
        shareManager.onSaveInstanceState(savedInstanceState);
    }

    /**
     * For video this shows a three-item chooser whose positions 0 and 1 are read in
     * GalleryOptionListener as quality and minimised size, so reordering the options means
     * changing that listener too; photos go straight to the gallery without minimising.
     */
    public void galleryButtonClicked(android.view.View v) {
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
                    .setAdapter(optionsListAdapter, new GalleryOptionListener(this)).show();
        } else {
            viewModel.renderAndShare(new Gallery(this, false));
        }
    }

    /**
     * Maps the clicked button's id to a Share and starts rendering only if the target is internal
     * or its app is installed; otherwise ensureShareAvailable has already shown a dialog.
     */
    public void onShareButtonClicked(android.widget.Button button) {
        Share selectedShare = getShareFor(button);
        if (ensureShareAvailable(selectedShare)) {
            viewModel.renderAndShare(selectedShare);
        }
    }

    public void onCancelButtonClicked(android.widget.TextView view) {
        // Rendering is paused before the dialog appears; Yes cancels it through
        // CancelRenderListener and No resumes it through ResumeRenderListener.
        viewModel.pause();
        int message = viewModel.isVideo() ? R.string.dialog_summary_cancel_share_video : R.string.dialog_summary_cancel_share_photo;
        new AlertDialog.Builder(ShareActivity.this)
                .setTitle(R.string.dialog_title_cancel_share)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_delete_yes, new CancelRenderListener(this))
                .setNegativeButton(R.string.dialog_delete_no, new ResumeRenderListener(this)).show();
    }

    /**
     * Stateless setters shared by every ButterKnife.apply call over shareButtons.
     */
    static final ButterKnife.Setter<View, Boolean> enabledSetter = new EnabledSetter();

    static final ButterKnife.Setter<View, Integer> selectedIdSetter = new SelectedIdDisabler();

    /**
     * Runs when exporting turns true: it disables all share buttons, clears the premium guard for
     * the new render, keeps the screen on, and shows the progress, status and cancel views from 0.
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
     * Reverses showRenderingState; every share button is re-enabled before the video-only
     * disabling is applied again, so that disabling is the final state.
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

        // For non-premium users, every transition to idle stops tracking and refreshes the premium
        // state.
        if (!isPremium()) {
            onTrackingStopped();
            onPremiumChanged();
        }
    }

    @SuppressLint("StringFormatMatches")
    protected void showMissingAppDialog(final Share share) {
        final String name = share.getName();
        if (name.contains("WeiboSina") || name.contains("RenRen")) {
            final String message = name + " " + getString(R.string.dialog_china_missing_app);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DismissListener(this)).show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(String.format(getString(R.string.dialog_summary_missing_app), share.getName(), StoreUtils.getStoreName(this)))
                    .setPositiveButton(R.string.dialog_option_missing_app_install, new InstallListener(this, share))
                    .setNegativeButton(R.string.dialog_option_missing_app_cancel, new InstallCancelListener(this)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true without inflating anything, so only the action-bar home item is handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Home navigates up, cancels the render and clears keep-screen-on, the same cleanup as
        // onBackPressed.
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
        // Cleans up before the default handling finishes the activity.
        viewModel.cancel();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onBackPressed();
    }

    //region Activity lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle calls reach the manager only after the base class has handled them.
        shareManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shareManager.onPause();
    }

    @Override
    public void onDestroy() {
        // The manager is torn down first, then all four subscriptions are dropped so no handler
        // touches the views afterwards, and the render is cancelled last.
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
        // An internal share always passes; an external one passes only when its package is
        // installed, and otherwise the missing-app dialog is shown and false is returned.
        if (!share.isExternalShare() || StoreUtils.isPackageInstalled(this, share.getPackageName())) {
            return true;
        } else {
            showMissingAppDialog(share);
            return false;
        }
    }

    /**
     * Any id not listed falls back to SocialService.OTHER; the result is whatever the manager
     * returns for the service.
     */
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
            default:
                service = SocialService.OTHER;
        }

        return shareManager.getShare(service);
    }

    /**
     * Puts each status value on statusText; the value must be a String or the cast throws.
     */
    static class StatusTextUpdater implements Action1 {
        final ShareActivity activity;

        StatusTextUpdater(ShareActivity activity){
            this.activity = activity;
        }

        @Override
        public void call(Object status) {
            setStatusText((String) status);
        }

        public void setStatusText(String status) {
            activity.statusText.setText(status);
        }
    }

    /**
     * Routes exporting flags, true to the rendering state and false to idle; a null value would
     * throw when unboxed.
     */
    static class ExportingStateHandler implements Action1 {
        final ShareActivity activity;

        ExportingStateHandler(ShareActivity activity){
            this.activity = activity;
        }

        @Override
        public void call(Object reset) {
            onExportingChanged((Boolean) reset);
        }

        public void onExportingChanged(Boolean reset) {
            if (reset)
                activity.showRenderingState();
            else
                activity.showIdleState();
        }
    }

    /**
     * Shows each error value as a long toast; the value must be a String.
     */
    static class ErrorToaster implements Action1 {
        final ShareActivity activity;

        ErrorToaster(ShareActivity activity){
            this.activity = activity;
        }

        @Override
        public void call(Object errorMessage) {
            showError((String)errorMessage);
        }

        public void showError(String errorMessage) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Position 0 renders to the gallery at full quality and position 1 with minimised size;
     * position 2, the cancel option, starts nothing.
     */
    static class GalleryOptionListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;

        GalleryOptionListener(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0 || which == 1) {
                boolean minimizeSize = (which == 1);
                activity.viewModel.renderAndShare(new Gallery(activity, minimizeSize));
            }
        }
    }

    /**
     * Resumes the render that onCancelButtonClicked paused.
     */
    static class ResumeRenderListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;

        ResumeRenderListener(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.viewModel.resume();
        }
    }

    /**
     * Cancels the render and, if the playground has an active session, also cancels that session's
     * upload.
     */
    static class CancelRenderListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;

        CancelRenderListener(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.viewModel.cancel();
            if (activity.playground.getActiveSession() != null) {
                activity.playground.getActiveSession().cancelUpload();
            }
        }
    }

    /**
     * Enables or disables each view according to the given value.
     */
    static final class EnabledSetter implements ButterKnife.Setter<View, Boolean> {
        @Override
        public void set(View view, Boolean value, int index) {
            view.setEnabled(value);
        }
    }

    /**
     * Disables, unclicks and redraws only the view whose id equals the value; it never re-enables
     * a view, so views with other ids keep their current state.
     */
    static final class SelectedIdDisabler implements ButterKnife.Setter<View, Integer> {
        @Override
        public void set(View view, Integer value, int index) {
            int viewId = view.getId();
            if(value == viewId){
                view.setClickable(false);
                view.setEnabled(false);
                view.invalidate();
            }
        }
    }

    static class DismissListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;

        DismissListener(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    static class InstallCancelListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;

        InstallCancelListener(ShareActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Opens the store page for the missing app's package through a VIEW intent.
     */
    static class InstallListener implements DialogInterface.OnClickListener {
        final ShareActivity activity;
        final Share share;

        InstallListener(ShareActivity activity, Share share) {
            this.activity = activity;
            this.share = share;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(StoreUtils.getAmazonUrl(share.getPackageName()))));
        }
    }
}
