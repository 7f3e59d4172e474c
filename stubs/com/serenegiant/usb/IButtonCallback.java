package com.serenegiant.usb;

/**
 * STAND-IN for the USB camera library's button callback (com.serenegiant.usb): a UVC camera's
 * hardware button reports (button, state) here.
 */
public interface IButtonCallback {
    void onButton(int button, int state);
}
