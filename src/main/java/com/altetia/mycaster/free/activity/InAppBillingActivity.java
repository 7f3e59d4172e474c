package com.altetia.mycaster.free.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The purchase screen that UiUtils.showPurchaseDialog opens. Its offers and the purchase flow come
 * with the settings and purchase screens; this holds the class so that UiUtils builds.
 */
public class InAppBillingActivity extends AppCompatActivity {
}
