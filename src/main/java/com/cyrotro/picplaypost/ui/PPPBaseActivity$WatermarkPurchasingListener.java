/*
 * Callback that PPPBaseActivity's watermark dialog invokes through onPurchase.
 */
package com.cyrotro.picplaypost.ui;

public abstract interface PPPBaseActivity$WatermarkPurchasingListener {

    void onPurchase();
}
