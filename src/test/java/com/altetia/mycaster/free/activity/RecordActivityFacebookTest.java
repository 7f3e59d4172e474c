/*
 * Drives the record screen through a whole Facebook live video under Robolectric, against servers
 * on the loopback address. Setup starts the hook server first because the RTMP ingest is built
 * with its base URL. The chosen RTMP port and the graph base URL go out through system properties,
 * and a user is logged into LocalGraph with publish_video before any screen opens. Each test walks
 * the record toggle through its states and reads the outcome from stored preferences, shown
 * dialogs and the files the ingest wrote. Teardown closes the screen before the servers and clears
 * both properties so no later test sees them.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleHosts;
import com.altetia.streamer.LocalRtmpServer;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;
import com.facebook.AccessToken;
import com.facebook.LocalGraph;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import standin.GoogleApiServer;

/**
 * The custom shadows for the H.264 encoder and the camera characteristics keys let the camera and
 * encoder paths run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class RecordActivityFacebookTest {
    // The ingest receives the published stream, hooks serves the graph, and screen stays null
    // until a test opens it, which is why teardown checks it.
    private LocalRtmpServer ingest;
    private GoogleApiServer hooks;
    private LiveScreen screen;

    @Before
    public void startServers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh free port is taken each run, and the same number is handed to both servers and
        // to the system property, so all three agree.
        int rtmpPort = LocalRtmpServer.freePort();
        System.setProperty("mycaster.rtmp.port", String.valueOf(rtmpPort));
        // the stand-in that hears nginx's publish hooks and tells the Facebook graph
        hooks = new GoogleApiServer(app.getString(R.string.server_client_id), app.getString(R.string.client_secret), rtmpPort);
        hooks.start();
        // Built only after hooks.start(), because the ingest is given hooks.baseUrl() to call.
        ingest = new LocalRtmpServer(rtmpPort, hooks.baseUrl());
        System.setProperty("mycaster.facebook.graph", hooks.baseUrl());
        // Reset before logging in, so each test starts from a freshly reset graph whatever an
        // earlier test left in it.
        LocalGraph.reset();
        // Home: the Facebook tile logged in with publish_video and chose the user's timeline
        AccessToken.setCurrentAccessToken(LocalGraph.logIn(Collections.singletonList("publish_video")));
        // The first test expects the default title to begin with this same name, as
        // LocalGraph.USER_NAME + " live on myCaster".
        PreferenceHelper.putString2("FB_DISPLAY_NAME", LocalGraph.USER_NAME);
        // The URL is empty here: the stream URL only exists once the live video is created, and
        // the first test reads it from url_link after that.
        LiveScreen.homeChose(RtmpStreamer.StreamService.FACEBOOK, "");
    }

    @After
    public void stopServers() throws Exception {
        // Null when a test failed before opening the screen; the servers are still closed below.
        if (screen != null) screen.close();
        ingest.close();
        hooks.stop();
        System.clearProperty("mycaster.rtmp.port");
        System.clearProperty("mycaster.facebook.graph");
    }

    // Clicks the toggle, then LiveScreen.idle(0) runs the pending work, so the caller sees
    // whatever dialog or state the click led to.
    private void pressToggle() {
        screen.activity.findViewById(R.id.record_toggle_button).performClick();
        LiveScreen.idle(0);
    }

    @Test
    public void liveVideoCreatedStreamedWithCommentsAndEndedWithItsStatistics() throws Exception {
        screen = LiveScreen.open();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the USB camera notice
        // The toggle is pressed only after preview and encoders report started, with up to 15
        // seconds allowed.
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));

        pressToggle(); // READY
        // The dialog is looked up by its class name, and its title field arrives prefilled.
        Dialog create = screen.dialog("com.altetia.mycasterpro.d.a.b");
        assertEquals(LocalGraph.USER_NAME + " live on myCaster", ((EditText) create.findViewById(R.id.edt_event_title)).getText().toString());
        ((EditText) create.findViewById(R.id.edt_event_title)).setText("Robolectric on Facebook");
        create.findViewById(R.id.rl_start).performClick();
        // FB_START_STATE turning 1 marks the live video as created; the id and URL below are read
        // only after this wait, so they are already stored.
        assertTrue("live video created", LiveScreen.await(() -> PreferenceHelper.getInt2("FB_START_STATE", 0) == 1, 10000));
        String liveVideoId = PreferenceHelper.getString2("FB_BROADCAST_ID", "");
        String streamUrl = PreferenceHelper.getString2("url_link", "");
        assertTrue(streamUrl, streamUrl.startsWith("rtmp://127.0.0.1:" + ingest.port + "/live/"));

        pressToggle(); // GO LIVE, confirmed
        // The confirming choice sits on the negative button, as it does in the stop dialog further
        // down.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The info panel becoming visible is taken as the sign of being live, with up to 20
        // seconds allowed.
        assertTrue("live on Facebook", LiveScreen.await(() -> screen.activity.findViewById(R.id.fl_yt_info).getVisibility() == View.VISIBLE, 20000));

        // The comment and the like are posted to the graph only after going live, and the list
        // must then hold exactly one entry.
        LocalGraph.comment(liveVideoId, "Viewer", "hello from Facebook");
        LocalGraph.like(liveVideoId, "Viewer");
        ListView comments = screen.activity.findViewById(android.R.id.list);
        assertTrue("comment shown", LiveScreen.await(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1, 15000));
        // getView with a null convertView builds row 0 afresh, so its text comes from the adapter
        // data and not from a recycled view.
        assertEquals("hello from Facebook", ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.tv_yt_chattext)).getText().toString());
        assertTrue("like counted", LiveScreen.await(() -> "1".equals(((TextView) screen.activity.findViewById(R.id.like)).getText().toString()), 10000));
        screen.activity.findViewById(R.id.mic_button).performClick(); // mic off: the audio muted
        assertTrue(RtmpStreamer.getInstance().getAudioConfig().mute);

        pressToggle(); // stop, confirmed
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping asks first; the message is checked before the negative button confirms the
        // stop.
        assertEquals(screen.activity.getString(R.string.stopstreamingmessage), shadowOf(stop).getMessage().toString());
        stop.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the stop, the statistics dialog is found by class name, and FB_START_STATE is back
        // to 0 for the next live video.
        Dialog stats = screen.dialog("com.altetia.mycasterpro.d.b");
        assertEquals(0, PreferenceHelper.getInt2("FB_START_STATE", -1));
        assertEquals("1", ((TextView) stats.findViewById(R.id.tv_yt_sts_like)).getText().toString());
        assertEquals("1", ((TextView) stats.findViewById(R.id.tv_yt_sts_dislike)).getText().toString()); // the comments
        stats.findViewById(R.id.ic_yt_sts_share).performClick();
        // The share button starts a chooser, so the real share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://www.facebook.com/"));
        // Exactly one .flv file means the whole broadcast arrived as a single publish.
        java.io.File[] received = ingest.dir.listFiles((d, n) -> n.endsWith(".flv"));
        assertEquals(1, received.length);
        // The probe output is used as the failure message and must name both the h264 video and
        // the aac audio.
        String probe = LocalRtmpServer.probe(received[0]);
        assertTrue(probe, probe.contains("h264") && probe.contains("aac"));
    }

    @Test
    public void expiredSessionRefusesTheLiveVideo() throws Exception {
        LocalGraph.expire(AccessToken.getCurrentAccessToken().getToken()); // ended on Facebook's side
        screen = LiveScreen.open();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));
        pressToggle();
        screen.dialog("com.altetia.mycasterpro.d.a.b").findViewById(R.id.rl_start).performClick();
        // The graph's refusal is matched case-insensitively on "expired" in the latest alert's
        // message, with up to 10 seconds allowed.
        assertTrue("the graph's refusal is shown", LiveScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).toLowerCase().contains("expired"), 10000));
        // Nothing was stored: the start state stays 0 and there is no broadcast id.
        assertEquals(0, PreferenceHelper.getInt2("FB_START_STATE", 0));
        assertEquals("", PreferenceHelper.getString2("FB_BROADCAST_ID", ""));
    }
}
