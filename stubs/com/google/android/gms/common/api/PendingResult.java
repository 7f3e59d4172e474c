/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A result that may still be on its way. Callbacks are delivered on the UI thread, as Play
 * services delivers them; await() blocks until the result is set.
 */
public class PendingResult<R extends Result> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;
    private ResultCallback<? super R> callback;

    /** Sets the result once and hands it to a waiting callback. */
    public void setResult(R result) {
        ResultCallback<? super R> waiting;
        synchronized (this) {
            if (this.result != null) return;
            this.result = result;
            waiting = callback;
        }
        done.countDown();
        if (waiting != null) deliver(waiting, result);
    }

    public R await() {
        try {
            // Blocks even on the UI thread, where Play services throws IllegalStateException
            // instead.
            done.await();
        } catch (InterruptedException e) {
            // An interrupt before the result is set makes await return null, while Play services
            // returns a result with an interrupted status.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        R ready;
        synchronized (this) {
            this.callback = callback;
            ready = result;
        }
        if (ready != null) deliver(callback, ready);
    }

    private void deliver(final ResultCallback<? super R> cb, final R r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }

    protected boolean hasResult() {
        return result != null;
    }
}
