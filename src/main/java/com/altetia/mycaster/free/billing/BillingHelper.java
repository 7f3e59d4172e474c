/*
 * Wraps a StoreConnection and runs setup, inventory queries and purchases against it on the
 * caller's thread, then posts the listener call to the main looper. start sets a busy flag, and
 * each posted callback clears it, so only one query or purchase runs at a time. A call made while
 * busy, or before a successful setup, throws BillingException. dispose disconnects the store and
 * drops listener calls still queued.
 */
package com.altetia.mycaster.free.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscriptions through the store's billing service (StoreConnection). Results come back on the
 * main thread; one asynchronous operation runs at a time.
 */
public class BillingHelper {

    private static final String TAG = "BillingHelper";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Thrown when an asynchronous operation is already in progress, or the helper is not set up.
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Every listener is invoked through this main-looper handler, even though the store call has
     * already finished on the calling thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until a setup succeeds, and null again after dispose; start checks it.
     */
    private StoreConnection store;
    /**
     * The long form of queryInventoryAsync replaces this with a copy. The short form queries
     * whatever list was set last, which is empty at first.
     */
    private List<String> subscriptionSkus = new ArrayList<>();
    private boolean busy;
    /**
     * Only decides whether the setup result is logged.
     */
    private boolean debug;

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper holds no reference to the activity that
        // created it.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final SetupListener listener) {
        final StoreConnection connection = new StoreConnection(context, publicKey);
        final BillingResult result = connection.connect();
        // A failed connect leaves store null, so every later operation throws until a setup
        // succeeds.
        if (result.isSuccess()) store = connection;
        if (debug) Log.d(TAG, "setup: " + result.getMessage());
        // Posted even though the result is already known, so the listener always runs on the main
        // thread after startSetup has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    InventoryListener listener) throws BillingException {
        // querySkuDetails and moreItemSkus are never read. A null subscription list keeps the
        // previous one.
        if (moreSubsSkus != null) subscriptionSkus = new ArrayList<>(moreSubsSkus);
        queryInventoryAsync(listener);
    }

    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        // Must come before the store call: it throws when the helper is not set up or is busy, and
        // otherwise marks it busy.
        start();
        final Inventory inventory = new Inventory();
        final BillingResult result = store.queryPurchases(subscriptionSkus, inventory);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // busy is cleared just before the listener runs, so the listener may itself start
                // the next operation.
                busy = false;
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, final String sku, int requestCode,
                                               final PurchaseFinishedListener listener) throws BillingException {
        start();
        final BillingResult result = store.purchase(activity, sku, requestCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                busy = false;
                // The Purchase is built here from the SKU, not taken from the store. Any success
                // yields an active purchase; any failure yields null.
                listener.onPurchaseFinished(result, result.isSuccess() ? new Purchase(sku, Purchase.PURCHASED) : null);
            }
        });
    }

    private void start() throws BillingException {
        if (store == null) throw new BillingException("billing is not set up");
        if (busy) throw new BillingException("another billing operation is in progress");
        busy = true;
    }

    public void dispose() {
        if (store != null) store.disconnect();
        store = null;
        // A null token removes every pending callback and message, so no listener fires after
        // dispose.
        handler.removeCallbacksAndMessages(null);
    }
}
