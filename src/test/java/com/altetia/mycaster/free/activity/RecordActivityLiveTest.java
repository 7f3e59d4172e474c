/*
 * Exercises the record screen on a plain RTMP destination against a LocalRtmpServer in the same
 * process, covering publishing, local recording, refusal, retries, network loss and a late rate
 * readout. Each test stores the destination with LiveScreen.homeChose, opens the screen and waits
 * for preview and encoders. It then goes live with the toggle and stops through the confirm
 * dialog's negative button. Outcomes are read from the RtmpStreamer singleton, toasts, dialogs,
 * the notification policy and the files written by the server or the app. A fresh server is built
 * before every test, and teardown closes the screen before the server.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.LocalRtmpServer;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class RecordActivityLiveTest {
    // There is a new server for each test; a test that closes it early must leave a fresh one here
    // so teardown's close() still has one to close.
    private LocalRtmpServer server;
    private LiveScreen screen;

    @Before
    public void startServer() throws Exception {
        server = new LocalRtmpServer();
    }

    @After
    public void stop() {
        if (screen != null) screen.close();
        server.close();
    }

    /** RecordActivity on a plain RTMP destination, with the camera and encoders running. */
    private void openOn(String url) throws Exception {
        // The destination is stored before the screen opens, since the streamer is set up from
        // stored settings when the screen starts.
        LiveScreen.homeChose(RtmpStreamer.StreamService.RTMP, url);
        screen = LiveScreen.open();
        assertTrue("preview and encoders start", LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));
    }

    private ToggleButton toggle() {
        return screen.activity.findViewById(R.id.record_toggle_button);
    }

    private void goLive() throws Exception {
        toggle().performClick();
        // Returns only after the streamer reports connected, failing if that takes longer than 10
        // seconds.
        assertTrue("publishing", LiveScreen.await(() -> RtmpStreamer.getInstance().isConnected(), 10000));
    }

    // A toggle press while live only asks; the test checks the message, confirms with the negative
    // button, then waits up to 10 seconds for the disconnect.
    private void stopFromTheToggle() throws Exception {
        toggle().performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.stopstreamingmessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(LiveScreen.await(() -> !RtmpStreamer.getInstance().isConnected(), 10000));
    }

    @Test
    public void goLivePublishesToTheServerUntilStopped() throws Exception {
        openOn(server.url("live", "show"));
        // the streamer as createStreamer set it up from the stored settings
        RtmpStreamer streamer = RtmpStreamer.getInstance();
        assertEquals(server.url("live", "show"), streamer.getStreamConfig().url);
        assertEquals(RtmpStreamer.StreamService.RTMP, streamer.getStreamConfig().service);
        // This test stores no quality settings, so these are the defaults: 480 lines at 1500 *
        // 1000 = 1,500,000 bits per second, on camera "0".
        assertEquals(480, streamer.getBitrateInfo().resolution.height);
        assertEquals(1500 * 1000, streamer.getBitrateInfo().bitrate);
        assertEquals("0", streamer.getCameraId());
        TextView bitrate = screen.activity.findViewById(R.id.tv_br);
        // The readout is captured before going live, so any change afterwards comes from live
        // readouts.
        String storedBitrate = bitrate.getText().toString();
        goLive();
        assertTrue("bitrate readout follows the bytes sent", LiveScreen.await(() -> !bitrate.getText().toString().equals(storedBitrate), 8000));
        // Advancing two seconds moves the chronometer past "00:00", for example to "00:02",
        // matching the two-digit mm:ss pattern.
        LiveScreen.idle(2000);
        assertTrue("the chronometer runs on the toggle", toggle().isChecked() && toggle().getText().toString().matches("\\d\\d:\\d\\d")
                && !toggle().getText().toString().equals("00:00"));

        stopFromTheToggle();
        assertFalse(toggle().isChecked());
        // A short pause before probing lets the server finish writing the recording.
        Thread.sleep(500);
        String probe = LocalRtmpServer.probe(server.recording("show"));
        assertTrue(probe, probe.contains("h264") && probe.contains("aac"));
    }

    @Test
    public void recordsLocallyWhileLive() throws Exception {
        // Both flags are stored before the screen opens; with mycaster_free false and
        // SETTING_RECORD true, a local MP4 is expected alongside the publish.
        PreferenceHelper.putBoolean2("mycaster_free", false);
        PreferenceHelper.putBoolean2("SETTING_RECORD", true);
        openOn(server.url("live", "saved"));
        goLive();
        // Two and a half seconds of media ensure the local file has content.
        Thread.sleep(2500);
        // Back while live offers stop, pause or cancel
        assertTrue(screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.activity.getString(R.string.youtube_stopstreamingmessage), shadowOf(back).getMessage().toString());
        // Here the positive button stops the stream, and the screen stays open instead of
        // finishing.
        back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LiveScreen.await(() -> !RtmpStreamer.getInstance().isConnected(), 10000));
        assertFalse(screen.activity.isFinishing());
        assertTrue(LiveScreen.await(() -> screen.activity.getString(R.string.finish_saving_to_local).equals(ShadowToast.getTextOfLatestToast()), 5000));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/myCasterLiveStream");
        // Names must be movie_, eight digits, an underscore, six digits and .mp4, and exactly one
        // such file must exist.
        File[] saved = dir.listFiles((d, n) -> n.matches("movie_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void refusedPublishIsShownAndTheScreenStaysReady() throws Exception {
        // The server refuses publishing to the "closed" app, and the error toast is formatted with
        // the full URL.
        openOn(server.url("closed", "nope"));
        toggle().performClick();
        String expected = String.format(screen.activity.getString(R.string.state_streamkey_publish_error), server.url("closed", "nope"));
        assertTrue(LiveScreen.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(RtmpStreamer.getInstance().isConnected());
        // After the refusal the toggle is unchecked again, so the screen is back to ready.
        assertFalse(toggle().isChecked());
    }

    @Test
    public void unreachableServerIsRetriedThenReported() throws Exception {
        // The port is kept and the server closed, so nothing listens there when the screen tries
        // to connect.
        int port = server.port;
        server.close();
        openOn("rtmp://127.0.0.1:" + port + "/live/gone");
        toggle().performClick();
        // The first retry toast carries attempt number 1.
        String retry = String.format(screen.activity.getString(R.string.warning_rtmp_connection_retry), 1);
        assertTrue(LiveScreen.await(() -> ShadowToast.showedToast(retry), 10000));
        assertTrue("after five failures the error is shown", LiveScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.activity.getString(R.string.connection_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20000));
        assertFalse(RtmpStreamer.getInstance().isConnected());
        // A new server replaces the closed one so teardown can close it.
        server = new LocalRtmpServer();
    }

    @Test
    public void lostNetworkStopsTheStreamAndDoNotDisturbFollowsTheStream() throws Exception {
        PreferenceHelper.putBoolean2("mycaster_free", false);
        // Do-not-disturb needs both the permission and notification-policy access granted before
        // the screen opens, or the interruption filter can't be changed.
        PreferenceHelper.putBoolean2("DISTURB", true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        openOn(server.url("live", "net"));
        goLive();
        // While live, the interruption filter is NONE.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then sending CONNECTIVITY_ACTION is how the loss reaches
        // the screen's receiver.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(LiveScreen.await(() -> !RtmpStreamer.getInstance().isConnected(), 5000));
        // The toggle has to end up both unchecked and enabled, so a new go-live is possible.
        assertTrue(LiveScreen.await(() -> !toggle().isChecked() && toggle().isEnabled(), 5000));
        // Once the stream stops, the filter is back to ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void disconnectBeforeAPostedRateReadoutShowsTheStoredRate() throws Exception {
        openOn(server.url("live", "rate"));
        TextView bitrate = screen.activity.findViewById(R.id.tv_br);
        String storedBitrate = bitrate.getText().toString();
        goLive();
        // This runs what is already queued, so the wait below starts from a settled screen.
        LiveScreen.idle(0);
        // the statistics timer posts rate readouts that the UI thread has not run yet
        Thread.sleep(4500);
        // then the stream's DISCONNECTED reaches the screen ahead of them
        screen.activity.onConnectionStateChanged(RtmpStreamer.ConnectionState.DISCONNECTED, RtmpStreamer.ConnectionResult.SUCCESS);
        LiveScreen.idle(0);
        // The stored rate must win: readouts run after the disconnect must not overwrite it.
        assertEquals(storedBitrate, bitrate.getText().toString());
    }
}
