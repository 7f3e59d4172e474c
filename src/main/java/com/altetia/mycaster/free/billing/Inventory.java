/*
 * Maps each SKU to one purchase. A later purchase with the same SKU replaces the earlier one.
 */
package com.altetia.mycaster.free.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's purchases, by SKU, as the last inventory query found them.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Package-private, so only code in the billing package can add purchases.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
