/*
 * Checks MainHomeSettingActivity, the streaming settings screen. It taps rows and switches, then
 * reads back both the text shown and the PreferenceHelper value each one stores. open builds the
 * screen from an explicit intent, text reads a TextView, and choose taps a row and picks an item
 * from the list dialog that row opens. The tests cover list rows, the bitrate clamp that follows
 * the resolution, Pro settings in the free edition, the encoder-mode rule for profiles, Do Not
 * Disturb access, language and the licence form.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainHomeSettingActivityTest {

    /** Opened the way the live screens' settings gear opens it. */
    static MainHomeSettingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainHomeSettingActivity.class);
        return Robolectric.buildActivity(MainHomeSettingActivity.class, intent).setup().get();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row and picks an entry in the list it opens. */
    static void choose(android.app.Activity activity, int row, int index) {
        activity.findViewById(row).performClick();
        // The row's list is the newest AlertDialog. clickOnItem picks by position, and idling runs
        // what the choice posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listRowStoresTheChoiceAndBackCloses() {
        MainHomeSettingActivity screen = open();
        assertEquals("2 s", text(screen, R.id.tv_kfi));

        // Item 3 of the list is 4 s. The stored value is the interval in seconds, not the item's
        // position.
        choose(screen, R.id.rl_kfi, 3);

        assertEquals(4, PreferenceHelper.getInt2("SETTING_VIDEO_KFI", 2));
        assertEquals("4 s", text(screen, R.id.tv_kfi));
        // The list dialog closes itself after a choice.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Back is sent straight to onKeyDown and finishes the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resolutionMovesTheBitrateIntoItsRange() {
        // 9000 is above the 720p range, so choosing 720p (item 2) lowers it to 5000. The value is
        // kept in kbps and shown divided by 1000 with three decimals, as 5.000Mbps.
        PreferenceHelper.putInt2("VIDEO_BIT_RATE_720_1", 9000);
        MainHomeSettingActivity screen = open();

        choose(screen, R.id.rl_resolution, 2);

        assertEquals(720, PreferenceHelper.getInt2("video_resolution_height", 480));
        assertEquals("720p", text(screen, R.id.tv_resolution));
        assertEquals(5000, PreferenceHelper.getInt2("VIDEO_BIT_RATE_720_1", 0));
        assertEquals("5.000Mbps", text(screen, R.id.tv_vb));

        // dragged below the minimum, the bar springs back to it
        ((SeekBar) screen.findViewById(R.id.sb_videobitrate)).setProgress(200);
        // Progress 200 is below the 720p minimum, so the bar's handler stores 1500, the minimum,
        // instead of 200.
        assertEquals(1500, PreferenceHelper.getInt2("VIDEO_BIT_RATE_720_1", 0));
        assertEquals("1.500Mbps", text(screen, R.id.tv_vb));
    }

    @Test
    public void switchStoresItsState() {
        MainHomeSettingActivity screen = open();
        View advanced = screen.findViewById(R.id.mn_advanced_setting);
        // The advanced section starts hidden, and its toggle shows it.
        assertEquals(View.GONE, advanced.getVisibility());

        screen.findViewById(R.id.togb_sound).performClick();
        screen.findViewById(R.id.togb_advanced_setting).performClick();

        // Sound starts on, so one tap stores false. Reading with a default of true makes a missing
        // key fail.
        assertFalse(PreferenceHelper.getBoolean2("SETTING_SOUND", true));
        assertEquals(View.VISIBLE, advanced.getVisibility());
    }

    @Test
    public void proSettingInFreeEditionOpensThePurchaseScreen() {
        MainHomeSettingActivity screen = open();
        screen.findViewById(R.id.togb_SaveLocal).performClick();

        // In the free edition the Pro toggle turns itself back off, SETTING_RECORD stays false,
        // and a purchase offer opens instead.
        assertFalse(((android.widget.CompoundButton) screen.findViewById(R.id.togb_SaveLocal)).isChecked());
        assertFalse(PreferenceHelper.getBoolean2("SETTING_RECORD", false));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.purchaselicensewarning), shadowOf(offer).getMessage().toString());
        // The offer's negative button leads to the store screen.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent purchase = shadowOf(screen).getNextStartedActivity();
        assertEquals(InAppBillingActivity.class.getName(), purchase.getComponent().getClassName());
        // The store screen is built from the intent the settings screen started, and it shows both
        // offer buttons.
        InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class, purchase).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, store.findViewById(R.id.btn_pro_month).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.btn_pro_year).getVisibility());
        // the store knows of no subscription, so the screen stays and the edition stays free
        assertFalse(store.isFinishing());
        assertTrue(AppUtils.isFreeEdition());
    }

    @Test
    public void paidEditionKeepsTheProSetting() {
        // mycaster_free set to false makes this a paid edition, so Pro settings are kept.
        PreferenceHelper.putBoolean2("mycaster_free", false);
        MainHomeSettingActivity screen = open();
        // Item 4 of the frame-rate list stores 60 fps, and the choice also shows the
        // setting_fps_60 notice.
        choose(screen, R.id.rl_fps, 4);
        screen.findViewById(R.id.togb_SaveLocal).performClick();

        assertEquals(60, PreferenceHelper.getInt2("SETTING_VIDEO_FPS", 30));
        assertTrue(PreferenceHelper.getBoolean2("SETTING_RECORD", false));
        assertEquals(screen.getString(R.string.setting_fps_60),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void mainProfileOnlyWithTheStandardEncoderMode() {
        MainHomeSettingActivity screen = open();
        // In mode 2 the shared RtmpStreamer refuses the Main profile: the choice warns and the
        // profile stays 0. The finally block restores mode 1 even when an assertion fails, so the
        // singleton's mode does not reach the steps that follow.
        RtmpStreamer.getInstance().setMode(2);
        try {
            choose(screen, R.id.rl_vd_encoding, 1);
            assertEquals(screen.getString(R.string.video_profile_warning),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(0, PreferenceHelper.getInt2("VIDEO_ENCODING_PROFILE", 0));
        } finally {
            RtmpStreamer.getInstance().setMode(1);
        }
        choose(screen, R.id.rl_vd_encoding, 1);
        // In mode 1 the same choice is stored as 1 and shown as Main.
        assertEquals(1, PreferenceHelper.getInt2("VIDEO_ENCODING_PROFILE", 0));
        assertEquals("Main", text(screen, R.id.tv_vd_enconding_profile));
    }

    @Test
    public void doNotDisturbAsksForPolicyAccessOnlyWhenMissing() {
        PreferenceHelper.putBoolean2("mycaster_free", false);
        MainHomeSettingActivity screen = open();
        // The first tap stores DISTURB as true, and with no policy access granted it asks the
        // system for that access, for a result.
        screen.findViewById(R.id.togb_disturb).performClick();

        assertTrue(PreferenceHelper.getBoolean2("DISTURB", false));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Once access is granted, turning the switch off and on again starts nothing.
        shadowOf(screen.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        screen.findViewById(R.id.togb_disturb).performClick();
        screen.findViewById(R.id.togb_disturb).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void languageChoiceIsStoredAndTheNextScreenShowsIt() {
        MainHomeSettingActivity screen = open();
        // Choosing language item 1 stores it and closes the screen. A newly opened screen then
        // shows its labels in that language.
        choose(screen, R.id.rl_language, 1);

        assertEquals(1, PreferenceHelper.getInt2("app_language", 0));
        assertTrue(screen.isFinishing());
        MainHomeSettingActivity next = open();
        assertEquals("2초", text(next, R.id.tv_kfi));
        assertEquals("설정", text(next, R.id.toolbar_title));
    }

    @Test
    public void licenceFormAsksForDataAndRefusesACode() {
        // A known ANDROID_ID is written so the licence tab's device id field can be compared with
        // it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d2c3b4e6f7a8b");
        MainHomeSettingActivity screen = open();
        screen.findViewById(R.id.tab_license).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.tab_license), text(screen, R.id.toolbar_title));
        assertEquals("5a1d2c3b4e6f7a8b", text(screen, R.id.tvDeviceID));

        // Continue with empty fields only shows the datarequired toast.
        screen.findViewById(R.id.btn_continue).performClick();
        assertEquals(screen.getString(R.string.datarequired), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edtUsername)).setText("ann");
        ((EditText) screen.findViewById(R.id.edtLicense)).setText("QUJDREVGR0g=");
        // A code the app refuses: the toast is invalidlicense, the edition stays free and no
        // licence is stored.
        screen.findViewById(R.id.btn_continue).performClick();

        assertEquals(screen.getString(R.string.invalidlicense), ShadowToast.getTextOfLatestToast());
        assertTrue(AppUtils.isFreeEdition());
        assertFalse(PreferenceHelper.getBoolean2("license_mode", false));
        // The null default tells an absent key apart from any stored string.
        assertNull(PreferenceHelper.getString2("license_code", null));
        assertFalse(screen.isFinishing());
    }
}
