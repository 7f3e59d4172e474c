/*
 * The sizes come from a fixed pair offered in both formats rather than from the device's
 * descriptors, and startPreview only sets a flag, so unlike the library no frames ever reach the
 * preview surface.
 */
package com.serenegiant.usb;

import android.view.Surface;

/**
 * STAND-IN for the USB camera library's UVCCamera (com.serenegiant.usb), a plain device: it opens
 * on an opened USB device, lists the sizes a common UVC webcam offers (MJPEG and YUYV, in the
 * library's JSON form), accepts only those, and takes a preview surface. It delivers no frames.
 */
public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    private static final String[] SIZES = {"640x480", "1280x720"};

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private IButtonCallback mButtonCallback;
    private Surface mSurface;
    private int mWidth;
    private int mHeight;
    private int mFrameFormat;
    private boolean mPreviewing;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getConnection() == null) {
            throw new UnsupportedOperationException("open failed: device not opened");
        }
        mCtrlBlock = ctrlBlock;
    }

    public synchronized String getSupportedSize() {
        if (mCtrlBlock == null) return null;
        StringBuilder sizes = new StringBuilder();
        for (String size : SIZES) sizes.append(sizes.length() == 0 ? "" : ",").append('"').append(size).append('"');
        return "{\"formats\":[{\"index\":1,\"type\":6,\"default\":1,\"size\":[" + sizes
                + "]},{\"index\":2,\"type\":4,\"default\":1,\"size\":[" + sizes + "]}]}";
    }

    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (mCtrlBlock == null) throw new IllegalStateException("not opened");
        boolean supported = frameFormat == FRAME_FORMAT_YUYV || frameFormat == FRAME_FORMAT_MJPEG;
        boolean found = false;
        for (String size : SIZES) found |= size.equals(width + "x" + height);
        if (!supported || !found) throw new IllegalArgumentException("Failed to set preview size");
        mWidth = width;
        mHeight = height;
        mFrameFormat = frameFormat;
    }

    public synchronized void setButtonCallback(IButtonCallback callback) {
        mButtonCallback = callback;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        mSurface = surface;
    }

    public synchronized void startPreview() {
        if (mCtrlBlock != null && mSurface != null) mPreviewing = true;
    }

    public synchronized void stopPreview() {
        mPreviewing = false;
    }

    public synchronized boolean isPreviewing() {
        return mPreviewing;
    }

    public synchronized void destroy() {
        stopPreview();
        mSurface = null;
        mButtonCallback = null;
        mCtrlBlock = null;
    }
}
