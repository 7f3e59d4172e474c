/*
 * Forwards every broadcast it receives to a single listener call and ignores the intent's
 * contents.
 */
package com.altetia.mycaster.free.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and has the listener query the inventory
 * again.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    public interface PurchaseListener {
        void queryInventory();
    }

    private final PurchaseListener listener;

    /**
     * The listener is fixed for the receiver's life, and onReceive calls it for any intent,
     * whatever its action.
     */
    public PurchaseReceiver(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.queryInventory();
    }
}
