/*
 * Holds an immutable SKU and purchase state, and only PURCHASED counts as active.
 */
package com.altetia.mycaster.free.billing;

/**
 * A subscription the store reports for this user.
 */
public class Purchase {

    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;
    public static final int EXPIRED = 2;

    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    /**
     * True while the subscription is paid: neither cancelled nor expired.
     */
    public boolean isActive() {
        // Any state other than 0, named or not, is inactive. For example, CANCELED (1) and EXPIRED
        // (2) both give false.
        return purchaseState == PURCHASED;
    }
}
