/*
 * Shared base for the app's activities. It keeps a premium flag mirrored from the default
 * SharedPreferences, reports activity start and stop to EasyTracker, and offers a watermark
 * purchase dialog. The flag is re-read in onCreate, in onResume and, unless told otherwise, in
 * setSelectedIds; a value written to preferences elsewhere is seen at the next of those calls.
 * isPremium returns the cached value. Several hooks here have empty bodies.
 */
package com.cyrotro.picplaypost.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.ads.AdsManager;
import com.google.analytics.tracking.android.EasyTracker;

public abstract class PPPBaseActivity extends FragmentActivity {

    /**
     * Cached from the preference key; false when the key is absent.
     */
    private boolean premium = false;
    private boolean premiumPending = false;
    /**
     * Set only by the dialog's purchase button and cleared in onDestroy.
     */
    protected PPPBaseActivity$WatermarkPurchasingListener watermarkListener;
    /**
     * Starts as an empty array rather than null and is replaced wholesale by setSelectedIds.
     */
    int[] selectedIds = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences shPref;
        shPref = PreferenceManager.getDefaultSharedPreferences(this);
        premium = shPref.getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);
    }

    /**
     * Stores the array reference as given; with noPremiumRefresh false, the flag is re-read, so
     * isPremium reflects the stored value right after this call.
     */
    public void setSelectedIds(int items[], boolean noPremiumRefresh) {
        selectedIds = items;
        if (!noPremiumRefresh) {
            premium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "com.cyrotro.picplaypost.KEY_PREMIUM", false);
        }
    }

    public void onPremiumChanged() {

    }

    public void onPremiumReset() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences shPref;
        shPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-read on every resume, so a value saved while another screen was in front takes effect
        // here.
        premium = shPref.getBoolean("com.cyrotro.picplaypost.KEY_PREMIUM", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // activityStart here and activityStop in onStop are paired across the start and stop
        // callbacks.
        easyTracker.activityStart(this);

        // Heap usage is logged on every start under this class name.
        UIUtils.logHeapUsage("PPPBaseActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this);
    }

    public void onTrackingStopped() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field means a stored listener is not kept past the activity's life.
        watermarkListener = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onTrackingStarted() {

    }

    /**
     * The positive button shows a short toast if the user is already premium; otherwise it only
     * stores a non-null listener in watermarkListener without calling it. The negative button
     * calls listener.onPurchase directly when a listener is given. The dialog is shown
     * immediately.
     */
    public void showWatermarkDialog(final PPPBaseActivity$WatermarkPurchasingListener listener) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setTitle(R.string.label_settings_premium)
                .setMessage(R.string.dialog_summary_premium)
                .setPositiveButton(R.string.dialog_option_purchase_watermark,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (isPremium()) {
                                    CharSequence text = getResources().getString(
                                            R.string.toast_watermark_purchased);
                                    int duration = Toast.LENGTH_SHORT;
                                    Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                                    toast.show();
                                } else {
                                    if (listener != null) {
                                        watermarkListener = listener;
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.dialog_option_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPurchase();
                        }
                    }
                }).show();
    }

    /**
     * Returns the cached flag, which is only as fresh as the last onCreate, onResume or refreshing
     * setSelectedIds call.
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * Returns null in this class, so callers must handle having no ads manager.
     */
    public AdsManager getAdsManager() {
        return null;
    }

}
