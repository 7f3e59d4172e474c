/*
 * Both constructor arguments are ignored and disconnect does nothing. Recorded purchases live in
 * one static set shared by every instance and guarded by its own lock.
 */
package com.altetia.mycaster.free.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which no machine here has. It connects, answers
 * that nothing is bought, and can't take a payment: a purchase flow answers that billing is
 * unavailable. Only a test's own call to recordPurchase makes it report a subscription.
 */
public class StoreConnection {

    private static final Set<String> purchased = new HashSet<>();

    StoreConnection(Context context, String publicKey) {
    }

    BillingResult connect() {
        return new BillingResult(BillingResult.OK, "connected");
    }

    BillingResult queryPurchases(List<String> skus, Inventory inventory) {
        synchronized (purchased) {
            for (String sku : skus) {
                if (purchased.contains(sku)) inventory.addPurchase(new Purchase(sku, Purchase.PURCHASED));
            }
        }
        return new BillingResult(BillingResult.OK, "inventory");
    }

    BillingResult purchase(Activity activity, String sku, int requestCode) {
        return new BillingResult(BillingResult.BILLING_UNAVAILABLE, "billing is unavailable");
    }

    void disconnect() {
    }

    /** For tests only: the store reports this subscription as bought. */
    public static void recordPurchase(String sku) {
        synchronized (purchased) {
            purchased.add(sku);
        }
    }

    /** For tests only: forget every recorded purchase. */
    public static void clearPurchases() {
        synchronized (purchased) {
            purchased.clear();
        }
    }
}
