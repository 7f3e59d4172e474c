package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the USB camera library's USBMonitor (com.serenegiant.usb), over Android's
 * UsbManager. While registered it watches the attached devices (system broadcasts and a 1 s check
 * of UsbManager's list): a new device reaches onAttach, a removed one onDisconnect (when it was
 * opened) and onDettach. requestPermission opens a permitted device and reports onConnect, asks
 * the system otherwise; a refusal reaches onCancel.
 */
public final class USBMonitor {
    private static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** An opened device. */
    public static final class UsbControlBlock {
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDeviceConnection connection) {
            mConnection = connection;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbDevice> mAttached = new HashMap<String, UsbDevice>();
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    private boolean mRegistered;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        if (mRegistered) return;
        mRegistered = true;
        final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
        mHandler.post(mDeviceCheck);
    }

    public synchronized void unregister() {
        if (!mRegistered) return;
        mRegistered = false;
        mHandler.removeCallbacks(mDeviceCheck);
        mContext.unregisterReceiver(mUsbReceiver);
    }

    public void destroy() {
        unregister();
        final List<UsbControlBlock> blocks;
        synchronized (this) {
            blocks = new ArrayList<UsbControlBlock>(mCtrlBlocks.values());
            mCtrlBlocks.clear();
            mAttached.clear();
        }
        for (UsbControlBlock block : blocks) block.close();
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        final List<UsbDevice> result = new ArrayList<UsbDevice>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (filter == null || filter.matches(device)) result.add(device);
        }
        return result;
    }

    /** Opens the device if the user already allowed it, otherwise asks the system. */
    public void requestPermission(UsbDevice device) {
        // A null device returns here with no callback, and registration is never checked. The
        // library's version reports onCancel for a null device or an unregistered monitor, and it
        // returns a boolean.
        if (device == null) return;
        if (mUsbManager.hasPermission(device)) {
            processConnect(device);
            return;
        }
        try {
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception e) {
            mListener.onCancel(device);
        }
    }

    private void processConnect(UsbDevice device) {
        final UsbControlBlock block;
        final boolean createNew;
        synchronized (this) {
            UsbControlBlock existing = mCtrlBlocks.get(device.getDeviceName());
            createNew = existing == null;
            if (createNew) {
                final UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    block = null;
                } else {
                    block = new UsbControlBlock(connection);
                    mCtrlBlocks.put(device.getDeviceName(), block);
                }
            } else {
                block = existing;
            }
        }
        if (block == null) {
            mListener.onCancel(device);
        } else {
            // Listener callbacks run on the calling thread here, which is the main thread for
            // broadcasts and for the device check. The library posts them to its own worker
            // handler instead.
            mListener.onConnect(device, block, createNew);
        }
    }

    private void processAttach(UsbDevice device) {
        synchronized (this) {
            if (mAttached.containsKey(device.getDeviceName())) return;
            mAttached.put(device.getDeviceName(), device);
        }
        mListener.onAttach(device);
    }

    private void processDettach(UsbDevice device) {
        final UsbControlBlock block;
        synchronized (this) {
            if (mAttached.remove(device.getDeviceName()) == null) return;
            block = mCtrlBlocks.remove(device.getDeviceName());
        }
        if (block != null) {
            block.close();
            mListener.onDisconnect(device, block);
        }
        mListener.onDettach(device);
    }

    private final Runnable mDeviceCheck = new Runnable() {
        @Override
        public void run() {
            final HashMap<String, UsbDevice> now = mUsbManager.getDeviceList();
            final List<UsbDevice> known;
            synchronized (USBMonitor.this) {
                if (!mRegistered) return;
                known = new ArrayList<UsbDevice>(mAttached.values());
            }
            for (UsbDevice device : now.values()) processAttach(device);
            for (UsbDevice device : known) {
                if (!now.containsKey(device.getDeviceName())) processDettach(device);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            final String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    processConnect(device);
                } else {
                    mListener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                processAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                processDettach(device);
            }
        }
    };
}
