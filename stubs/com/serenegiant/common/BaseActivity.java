package com.serenegiant.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

/**
 * STAND-IN for the USB camera library's BaseActivity (com.serenegiant.common), which is not
 * served. An AppCompatActivity with a worker thread for queueEvent and a delayed runOnUiThread.
 */
public class BaseActivity extends AppCompatActivity {

    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWorkerThread = new HandlerThread("BaseActivity");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        mUIHandler.removeCallbacksAndMessages(null);
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
            mWorkerHandler = null;
        }
        super.onDestroy();
    }

    /** Runs task on the UI thread after duration ms (at once when 0 and already on it). */
    public final void runOnUiThread(final Runnable task, final long duration) {
        if (task == null) return;
        mUIHandler.removeCallbacks(task);
        if (duration > 0 || Thread.currentThread() != mUIHandler.getLooper().getThread()) {
            mUIHandler.postDelayed(task, duration);
        } else {
            task.run();
        }
    }

    /** Runs task on the worker thread after delayMillis ms. */
    protected final synchronized void queueEvent(final Runnable task, final long delayMillis) {
        if (task == null || mWorkerHandler == null) return;
        mWorkerHandler.removeCallbacks(task);
        if (delayMillis > 0) {
            mWorkerHandler.postDelayed(task, delayMillis);
        } else {
            mWorkerHandler.post(task);
        }
    }
}
