/*
 * Keeps one shared manager that registers broadcast receivers on a stored context and records them
 * in a list, so unregister can refuse any receiver it did not register; setContext must run before
 * register or unregister.
 */
package com.altetia.mycasterpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's runtime receivers on the context handed to setContext (its application
 * context, so no activity is held) and unregisters only what it registered.
 */
public class ReceiverManager {

    private static ReceiverManager instance;

    /**
     * A receiver registered twice appears twice in the list, and each unregister removes one
     * entry.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private Context context;

    public static synchronized ReceiverManager getInstance() {
        if (instance == null) {
            instance = new ReceiverManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void register(BroadcastReceiver receiver, IntentFilter filter) {
        // Before setContext has run, context is null and this call throws NullPointerException.
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    public synchronized void unregister(BroadcastReceiver receiver) {
        // The list is checked first, so a second unregister of the same receiver throws here
        // instead of reaching the context.
        if (!receivers.remove(receiver)) {
            throw new IllegalStateException("receiver not registered");
        }
        context.unregisterReceiver(receiver);
    }
}
