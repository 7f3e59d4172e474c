/*
 * Attaches and detaches a USB video device through Robolectric's UsbManager shadow and checks that
 * the record screen switches its video source to follow. The UsbDevice is built by reflection
 * through a non-public constructor and added with permission granted. The screen then shows the
 * camera picker, and choosing its first item makes the streamer use a UVC source at 720 lines with
 * flip and flash disabled. Removing the device returns the source to the built-in camera and
 * re-enables flip.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraCharacteristicsKeys.class)
public class RecordActivityUsbCameraTest {

    /** A UVC webcam as the USB host reports it: class 239 (misc), subclass 2. */
    private static UsbDevice webcam() throws Exception {
        // The serial-reader type is loaded by name because the constructor below takes it as a
        // parameter.
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        // The parameter list must match the platform constructor exactly, or
        // getDeclaredConstructor throws NoSuchMethodException.
        Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class,
                int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                serialReader, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        c.setAccessible(true);
        // A proxy whose every method returns null fills the serial-reader parameter.
        Object noSerial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader}, (p, m, a) -> null);
        // The device has no configurations, and all five trailing flags are false.
        return c.newInstance("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1, "Logitech", "Webcam C270", "1.0",
                new UsbConfiguration[0], noSerial, false, false, false, false, false);
    }

    @Test
    public void attachedUsbCameraBecomesTheSourceAndDetachingGoesBackToTheBuiltInCamera() throws Exception {
        LiveScreen.homeChose(RtmpStreamer.StreamService.RTMP, "rtmp://127.0.0.1:1935/live/usb");
        LiveScreen screen = LiveScreen.open();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice device = webcam();

        // The true argument grants permission for the device, so the attach can go straight to the
        // picker.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        LiveScreen.idle(1000);
        // The picker is found by its fragment tag, and its first list item selects the attached
        // device.
        DialogFragment picker = (DialogFragment) screen.activity.getFragmentManager().findFragmentByTag("CameraDialog");
        assertNotNull("attach shows the camera picker", picker);
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(0);

        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().getVideoSource() == RtmpStreamer.VideoSource.UVC
                && screen.activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE, 5000));
        // The surface callback is driven by hand once loading shows, and only then is isUvcSource
        // checked.
        screen.surfaceCreated();
        assertTrue(RtmpStreamer.getInstance().isUvcSource());
        // Switching to the USB source stores a 720-line resolution.
        assertEquals(720, PreferenceHelper.getInt2("video_resolution_height", 0));
        assertFalse(screen.activity.findViewById(R.id.flip_camera_button).isEnabled());
        assertFalse(screen.activity.findViewById(R.id.flash_button).isEnabled());

        shadowOf(usb).removeUsbDevice(device);
        LiveScreen.idle(1000);
        assertEquals(RtmpStreamer.VideoSource.CAMERA, RtmpStreamer.getInstance().getVideoSource());
        assertTrue(screen.activity.findViewById(R.id.flip_camera_button).isEnabled());
        // There is no teardown method in this class, so the test closes its own screen.
        screen.close();
    }
}
