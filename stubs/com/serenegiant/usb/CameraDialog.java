package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import java.util.List;

/**
 * STAND-IN for the USB camera library's CameraDialog (com.serenegiant.usb): lists the attached
 * USB devices of the parent's USBMonitor; picking one asks the monitor for permission (which
 * leads to onConnect), cancelling reports onDialogResult(true).
 */
public class CameraDialog extends DialogFragment {
    private static final String TAG = "CameraDialog";

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }

    public static CameraDialog showDialog(final Activity parent) {
        CameraDialog dialog = new CameraDialog();
        dialog.show(parent.getFragmentManager(), TAG);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CameraDialogParent parent = (CameraDialogParent) getActivity();
        // Every attached device is listed, because no filter is passed. The library's dialog
        // filters the list through its device_filter XML resource and shows it in a spinner with a
        // refresh button.
        final List<UsbDevice> devices = parent.getUSBMonitor().getDeviceList(null);
        final String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice d = devices.get(i);
            names[i] = d.getProductName() != null ? d.getProductName() : d.getDeviceName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select USB camera")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parent.getUSBMonitor().requestPermission(devices.get(which));
                        parent.onDialogResult(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        parent.onDialogResult(true);
                    }
                })
                .create();
    }
}
