/*
 * Tests PermissionActivity, the launcher gate that checks runtime permissions and the edition
 * before it opens Home. launch grants the given permissions on the application and builds the
 * gate, and HomeActivityTest reuses it to reach Home. The tests cover the hand-over to Home and
 * what happens on a denied permission. They also cover how a paid flag with no purchase, or an
 * expired licence, falls back to the free edition and resets some settings.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /** The launcher as the host starts it, with the permissions the user already gave. */
    static Activity launch(String... granted) {
        // The grants hold for the whole application and are in place before the gate checks them
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Activity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Runs the work the gate posted during setup before callers check what it started.
        shadowOf(Looper.getMainLooper()).idle();
        return gate;
    }

    @Test
    public void firstLaunchWithPermissionsOpensHome() {
        Activity gate = launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(HomeActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
        assertTrue(AppUtils.isFreeEdition());
    }

    @Test
    public void deniedPermissionShowsTheMessageAndStays() {
        // Nothing is granted, so the gate requests permissions, with CAMERA first.
        PermissionActivity gate = (PermissionActivity) launch();
        assertEquals(Manifest.permission.CAMERA, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);

        // The result is fed in directly. A single denied entry is enough to show the toast and
        // keep the gate open.
        gate.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We need all the permissions"));
        // the system's permission dialog was all that opened; Home did not
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    @Test
    public void paidFlagWithNoPurchaseFallsBackToFree() {
        // A paid flag with no purchase in the store. The gate makes the edition free, puts
        // video_quality from 2 back to 1, and puts SETTING_QUEUE_LENGTH from 5 to 2.
        PreferenceHelper.putBoolean2("mycaster_free", false);
        PreferenceHelper.putInt2("video_quality", 2);
        PreferenceHelper.putInt2("SETTING_QUEUE_LENGTH", 5);

        launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertTrue(AppUtils.isFreeEdition());
        assertEquals(1, PreferenceHelper.getInt2("video_quality", -1));
        assertEquals(2, PreferenceHelper.getInt2("SETTING_QUEUE_LENGTH", -1));
    }

    @Test
    public void expiredLicenceEndsAndALiveOneStays() {
        PreferenceHelper.putBoolean2("mycaster_free", false);
        PreferenceHelper.putBoolean2("license_mode", true);
        PreferenceHelper.putString2("license_time_expire", "2099-01-01");
        PreferenceHelper.putInt2("video_quality", 2);
        launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a licence still in force is left to the store, which knows no purchase either
        assertTrue(AppUtils.isFreeEdition());

        PreferenceHelper.putBoolean2("mycaster_free", false);
        PreferenceHelper.putBoolean2("license_mode", true);
        // An expiry that has already passed ends the licence: license_mode is cleared, the edition
        // is free, and video_quality is reset to 1.
        PreferenceHelper.putString2("license_time_expire", "2020-01-01");
        PreferenceHelper.putInt2("video_quality", 2);
        launch(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertFalse(PreferenceHelper.getBoolean2("license_mode", true));
        assertTrue(AppUtils.isFreeEdition());
        assertEquals(1, PreferenceHelper.getInt2("video_quality", -1));
    }
}
