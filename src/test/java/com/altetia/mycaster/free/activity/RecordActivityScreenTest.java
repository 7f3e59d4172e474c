/*
 * Checks record-screen behaviour that needs no running server: the quit prompt on Back, the
 * YouTube state reset on quitting, refusal without a network, waiting for a Bluetooth SCO
 * microphone, and the low-battery warning. Each test stores its settings, opens the screen through
 * LiveScreen, acts with a key press, a click or a broadcast, and idles the looper. It then reads
 * toasts, dialogs, preferences or the RtmpStreamer singleton. Teardown closes the screen only if a
 * test opened one.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.view.KeyEvent;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraCharacteristicsKeys.class)
public class RecordActivityScreenTest {
    private LiveScreen screen;

    @After
    public void closeScreen() {
        if (screen != null) screen.close();
    }

    private void openRtmp() {
        LiveScreen.homeChose(RtmpStreamer.StreamService.RTMP, "rtmp://127.0.0.1:1935/live/screen");
        screen = LiveScreen.open();
    }

    private boolean pressBack() {
        // onKeyDown is called directly, its handled flag is returned, and the looper is idled so
        // the resulting dialog is shown before the caller looks.
        boolean handled = screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        LiveScreen.idle(0);
        return handled;
    }

    @Test
    public void backAsksBeforeQuittingAndStaysOnCancel() {
        openRtmp();
        assertTrue(pressBack());
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.quit_mycaster), shadowOf(quit).getMessage().toString());
        // The negative button cancels and the screen stays open; the positive button below quits.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LiveScreen.idle(0);
        assertFalse(screen.activity.isFinishing());

        pressBack();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveScreen.idle(0);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void youTubeQuitFromAPreparedBroadcastResetsTheStateAndQuits() {
        // YT_START_STATE is stored as 1 before opening, so the screen starts from a prepared
        // broadcast.
        PreferenceHelper.putInt2("YT_START_STATE", 1);
        LiveScreen.homeChose(RtmpStreamer.StreamService.YOUTUBE, "");
        screen = LiveScreen.open();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the YouTube notice
        pressBack();
        AlertDialog dialog = null;
        // Several dialogs are shown here, the notice among them, so the one wanted is found by its
        // message rather than taken as the latest; if none matches, dialog stays null and the
        // click fails the test.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && screen.activity.getString(R.string.youtube_change_state_from_go)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) dialog = (AlertDialog) shown;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveScreen.idle(0);
        // Quitting writes the state back to 0 before finishing.
        assertEquals(0, PreferenceHelper.getInt2("YT_START_STATE", -1));
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void goLiveWithoutANetworkIsRefused() {
        openRtmp();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a toggle press only shows the noconnection toast and never
        // connects.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.activity.findViewById(R.id.record_toggle_button).performClick();
        LiveScreen.idle(0);
        assertEquals(screen.activity.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
        assertFalse(RtmpStreamer.getInstance().isConnected());
    }

    @Test
    public void bluetoothMicrophoneCaptureWaitsForTheScoConnection() throws Exception {
        // With SETTING_AUDIO_AUDIOSOURCE stored as 2, audio is not started when the screen opens,
        // and a toggle press shows the waiting toast instead.
        PreferenceHelper.putInt2("SETTING_AUDIO_AUDIOSOURCE", 2);
        openRtmp();
        assertNotEquals(RtmpStreamer.MediaState.STARTED, RtmpStreamer.getInstance().getAudioState());
        screen.activity.findViewById(R.id.record_toggle_button).performClick();
        LiveScreen.idle(0);
        assertEquals(screen.activity.getString(R.string.bluetooth_waiting), ShadowToast.getTextOfLatestToast());

        // A SCO state broadcast of CONNECTED must bring audio to STARTED within 3 seconds and show
        // the connected toast.
        screen.activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().getAudioState() == RtmpStreamer.MediaState.STARTED, 3000));
        assertEquals(screen.activity.getString(R.string.bluetooth_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryMonitorWarnsWhenLowAndUnplugged() {
        PreferenceHelper.putBoolean2("BATTERY", true);
        openRtmp();
        // Level 15 on scale 100 with EXTRA_PLUGGED 0 means 15% and unplugged, so the toast reads
        // "(15%)".
        screen.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        LiveScreen.idle(0);
        assertEquals("Battery is LOW (15%), please connect to a charger", ShadowToast.getTextOfLatestToast());
    }
}
