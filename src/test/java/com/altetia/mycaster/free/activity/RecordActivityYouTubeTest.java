/*
 * Drives the live screen end to end against a local Google/YouTube API server and a local RTMP
 * ingest server, pressing the toggle button and answering the dialogs it opens. startServers runs
 * before every test: it starts both servers on a shared port, signs the Google account in and
 * records the YouTube choice made on Home, and stopServers undoes this in reverse order. Progress
 * is read from preferences, chiefly YT_START_STATE (1 once a broadcast is ready, 4 once live, 0
 * after stopping or when nothing got ready), and is cross-checked by querying the API server
 * through YouTubeClient. Dialogs are reached through the tag strings passed to screen.dialog.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.dialog.YouTubeBroadcastDialog;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleHosts;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.streamer.LocalRtmpServer;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;
import com.google.android.gms.auth.api.Auth;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GoogleApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class RecordActivityYouTubeTest {
    // RTMP server the app publishes to; its port is the one the API server writes into the
    // ingestion addresses it hands out.
    private LocalRtmpServer ingest;
    // Answers the app's API calls; tests change its behaviour with setLiveStreamingEnabled and
    // setUnavailable, inject chat with chat(), and count its refused requests with refused().
    private GoogleApiServer google;
    // Null until openScreen runs, which is why stopServers checks it before closing.
    private LiveScreen screen;

    @Before
    public void startServers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int rtmpPort = LocalRtmpServer.freePort();
        google = new GoogleApiServer(app.getString(R.string.server_client_id), app.getString(R.string.client_secret), rtmpPort);
        google.start();
        // The API server's base URL stays under GoogleHosts.SETTING for the test; stopServers
        // clears it so no later test sees a stopped server.
        System.setProperty(GoogleHosts.SETTING, google.baseUrl());
        ingest = new LocalRtmpServer(rtmpPort, google.baseUrl());
        // Home: the YouTube tile signed the device's Google account in and was selected
        Intent signIn = new Intent().putExtra("com.google.android.gms.auth.SERVER_CLIENT_ID", app.getString(R.string.server_client_id))
                .putExtra("com.google.android.gms.auth.SCOPES", "openid profile https://www.googleapis.com/auth/youtube");
        // Setup fails here, before any screen opens, if the sign-in result built from this intent
        // is not a success.
        assertTrue(Auth.GoogleSignInApi.getSignInResultFromIntent(signIn).isSuccess());
        // Display name and e-mail come from the API server's own account constants, so what the
        // app shows matches what the server reports.
        PreferenceHelper.putString2("YT_DISPLAY_NAME", GoogleApiServer.ACCOUNT_NAME);
        PreferenceHelper.putString2("YT_ACCOUNT_GMAIL", GoogleApiServer.ACCOUNT_EMAIL);
        LiveScreen.homeChose(RtmpStreamer.StreamService.YOUTUBE, "");
    }

    @After
    public void stopServers() throws Exception {
        // The screen is closed while the ingest and API servers still answer; both go down only
        // after it.
        if (screen != null) screen.close();
        ingest.close();
        System.clearProperty(GoogleHosts.SETTING);
        google.stop();
    }

    private void openScreen() throws Exception {
        screen = LiveScreen.open();
        // This notice appears on every open and is closed before any toggle press.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the YouTube notice
        // Every test's first toggle press assumes a started streamer; the wait gives up after 15 s
        // and fails the test.
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));
    }

    private void pressToggle() {
        // Each press is followed by LiveScreen.idle(0) before the caller looks for the dialog or
        // state the press leads to.
        screen.activity.findViewById(R.id.record_toggle_button).performClick();
        LiveScreen.idle(0);
    }

    @Test
    public void createdBroadcastGoesLiveWithChatAndEndsWithItsStatistics() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 1); // a broadcast of its own
        openScreen();
        pressToggle(); // READY
        // The dialog under this tag holds the title field and the start button; every test that
        // creates a broadcast goes through it.
        Dialog settings = screen.dialog("com.altetia.mycasterpro.d.a.i");
        ((EditText) settings.findViewById(R.id.edt_event_title)).setText("Robolectric live");
        settings.findViewById(R.id.rl_start).performClick();
        // The broadcast id and ingest URL read next are taken only once state 1 has been reached.
        assertTrue("broadcast and stream created and bound", LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 1, 15000));
        String broadcastId = PreferenceHelper.getString2("YT_BROADCAST_ID", "");
        String ingestUrl = PreferenceHelper.getString2("yt_url_link", "");
        assertTrue(ingestUrl.startsWith("rtmp://127.0.0.1:" + ingest.port + "/live/"));

        pressToggle(); // GO LIVE
        assertTrue("live on YouTube", LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 4, 20000));
        // The lifecycle is read back from the API server, so the test does not rely on the app's
        // state alone.
        LiveBroadcast live = YouTubeClient.buildYouTubeClient().liveBroadcasts().list("snippet,status").setId(broadcastId).execute().getItems().get(0);
        assertEquals("live", live.getStatus().getLifeCycleStatus());
        // The message is posted on the server under the broadcast's live chat id; the app has to
        // fetch it itself, hence the 15 s wait.
        google.chat(live.getSnippet().getLiveChatId(), "Viewer", "hello from the chat");
        ListView chat = screen.activity.findViewById(android.R.id.list);
        // The adapter is null-checked because the chat list may not have one before the first
        // messages arrive.
        assertTrue("chat message shown", LiveScreen.await(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1, 15000));
        // The chat view is shown before its row is built through the adapter and read.
        screen.activity.findViewById(R.id.tg_showchatview).performClick();
        LiveScreen.idle(0);
        assertEquals("hello from the chat", ((TextView) chat.getAdapter().getView(0, null, chat).findViewById(R.id.tv_yt_chattext)).getText().toString());

        // While live, the toggle asks in an alert whether to stop, pause or cancel; the positive
        // button stops, while pause() below uses the negative one.
        pressToggle(); // stop / pause / cancel
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping leads to the statistics dialog; its comments count of 1 is the single chat
        // message posted above.
        Dialog stats = screen.dialog("com.altetia.mycasterpro.d.m");
        // Once stopping is confirmed, the server must already hold the broadcast as complete.
        assertEquals("complete", YouTubeClient.buildYouTubeClient().liveBroadcasts().list("status").setId(broadcastId).execute()
                .getItems().get(0).getStatus().getLifeCycleStatus());
        assertEquals(0, PreferenceHelper.getInt2("YT_START_STATE", -1));
        assertEquals("1", ((TextView) stats.findViewById(R.id.tv_yt_sts_comments)).getText().toString());
        // Sharing goes out wrapped in a chooser, so the share intent itself is taken from the
        // chooser's EXTRA_INTENT.
        stats.findViewById(R.id.ic_yt_sts_share).performClick();
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=" + broadcastId, share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(RtmpStreamer.getInstance().isConnected());
        String probe = LocalRtmpServer.probe(ingest.recording(ingestUrl.substring(ingestUrl.lastIndexOf('/') + 1)));
        assertTrue(probe, probe.contains("h264") && probe.contains("aac"));
    }

    @Test
    public void defaultBroadcastGoesLiveAndStops() throws Exception {
        openScreen(); // "Default broadcast", as out of the box
        pressToggle(); // READY
        // With no channel selection stored, starting from the settings dialog takes the channel's
        // default broadcast, which YT_DEFAULT_CHANNEL_SELECTED then records.
        screen.dialog("com.altetia.mycasterpro.d.a.i").findViewById(R.id.rl_start).performClick();
        assertTrue("the channel's default broadcast taken", LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 1, 15000));
        assertTrue(PreferenceHelper.getBoolean2("YT_DEFAULT_CHANNEL_SELECTED", false));
        String broadcastId = PreferenceHelper.getString2("YT_BROADCAST_ID", "");

        pressToggle(); // GO LIVE
        assertTrue("live on YouTube", LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 4, 20000));
        assertEquals("live", YouTubeClient.buildYouTubeClient().liveBroadcasts().list("status").setId(broadcastId).execute()
                .getItems().get(0).getStatus().getLifeCycleStatus());

        pressToggle(); // stop
        // For a default broadcast, stopping ends in an alert whose message is
        // youtube_warning_stream_now, not in the statistics dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveScreen.idle(0);
        assertEquals(screen.activity.getString(R.string.youtube_warning_stream_now),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(0, PreferenceHelper.getInt2("YT_START_STATE", -1));
        // The RTMP connection is awaited separately, as it may drop after the state has already
        // gone to 0.
        assertTrue(LiveScreen.await(() -> !RtmpStreamer.getInstance().isConnected(), 10000));
    }

    @Test
    public void scheduledBroadcastIsPickedFromTheList() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 2); // pick a scheduled broadcast
        openScreen();
        // The test makes its own API calls next, so it first waits until the app has stored an
        // access token.
        assertTrue(LiveScreen.await(() -> !PreferenceHelper.getString2("access_token", "").isEmpty(), 10000));
        // scheduled earlier on YouTube: a broadcast bound to a stream of variable resolution
        YouTube api = YouTubeClient.buildYouTubeClient();
        // Variable resolution and frame rate make this stream one the picker accepts; a fixed
        // 1080p stream, as in the picker test below, is refused.
        LiveStream stream = api.liveStreams().insert("snippet,cdn", new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle("Scheduled stream"))
                .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution("variable").setFrameRate("variable"))).execute();
        // Scheduled 3600000 ms (an hour) ahead and with auto start off, so the app turning auto
        // start on can be seen afterwards.
        LiveBroadcast scheduled = api.liveBroadcasts().insert("snippet,status,contentDetails", new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle("Scheduled show").setScheduledStartTime(new DateTime(System.currentTimeMillis() + 3600000)))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus("unlisted"))
                .setContentDetails(new LiveBroadcastContentDetails().setEnableAutoStart(false))).execute();
        // Binding ties the broadcast to the stream whose name must end up at the end of
        // yt_url_link.
        api.liveBroadcasts().bind(scheduled.getId(), "id,contentDetails").setStreamId(stream.getId()).execute();

        pressToggle(); // READY
        Dialog picker = screen.dialog("com.altetia.mycasterpro.d.a.h");
        ListView list = picker.findViewById(R.id.broadcastlist);
        // The picker fills its list asynchronously, so the count is polled; exactly one entry
        // means only this broadcast is listed.
        assertTrue("the upcoming broadcast is listed", LiveScreen.await(() -> list.getAdapter().getCount() == 1, 10000));
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.rl_select).performClick();
        assertTrue(LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 1, 10000));
        assertEquals(scheduled.getId(), PreferenceHelper.getString2("YT_BROADCAST_ID", ""));
        assertEquals(1, PreferenceHelper.getInt2("YT_PRIVACY_INDEX_SELECTION", -1)); // unlisted
        assertTrue(PreferenceHelper.getString2("yt_url_link", "").endsWith("/live/" + stream.getCdn().getIngestionInfo().getStreamName()));
        // Auto start was created off; choosing the broadcast must have switched it on at the
        // server.
        assertTrue("auto start turned on for GO LIVE", api.liveBroadcasts().list("contentDetails").setId(scheduled.getId()).execute()
                .getItems().get(0).getContentDetails().getEnableAutoStart());
    }

    @Test
    public void channelWithoutLiveStreamingIsTold() throws Exception {
        // Turned off before the screen opens, so the very first broadcast creation meets a channel
        // that cannot stream.
        google.setLiveStreamingEnabled(false);
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 1);
        openScreen();
        pressToggle();
        screen.dialog("com.altetia.mycasterpro.d.a.i").findViewById(R.id.rl_start).performClick();
        String notEnabled = screen.activity.getString(R.string.activebroadcastnotice);
        // Passing null accepts any alert with this message, including one that was already
        // showing.
        assertTrue(awaitMessage(null, notEnabled));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveScreen.idle(0);
        // The positive button opens YouTube's features page in another activity, and nothing
        // becomes ready.
        assertEquals("https://www.youtube.com/features", shadowOf(screen.activity).getNextStartedActivity().getDataString());
        assertEquals(0, PreferenceHelper.getInt2("YT_START_STATE", 0));
    }

    /** Scheduled earlier on YouTube: a broadcast bound to a new stream of the given resolution. */
    private LiveBroadcast scheduled(String title, String resolution) throws Exception {
        YouTube api = YouTubeClient.buildYouTubeClient();
        // The resolution argument decides what the picker does with the broadcast: "variable" is
        // taken, a fixed one such as "1080p" is refused.
        LiveStream stream = api.liveStreams().insert("snippet,cdn", new LiveStream().setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution(resolution).setFrameRate("variable"))).execute();
        LiveBroadcast broadcast = api.liveBroadcasts().insert("snippet,status,contentDetails", new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle(title).setScheduledStartTime(new DateTime(System.currentTimeMillis() + 3600000)))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus("public"))
                .setContentDetails(new LiveBroadcastContentDetails().setEnableAutoStart(false))).execute();
        api.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails").setStreamId(stream.getId()).execute();
        return broadcast;
    }

    /** Waits for a dialog shown after before whose message is the given text. */
    private static boolean awaitMessage(AlertDialog before, String message) throws InterruptedException {
        // before is compared by reference, so an earlier dialog with the same message does not
        // count; the poll lasts at most 10 s and yields false on timeout.
        return LiveScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
    }

    @Test
    public void pickerListsEachBroadcastOnceAndRefusesAFixedResolutionStreamEachTime() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 2);
        openScreen();
        assertTrue(LiveScreen.await(() -> !PreferenceHelper.getString2("access_token", "").isEmpty(), 10000));
        // The broadcast's stream has a fixed 1080p resolution, which the picker is expected to
        // refuse when it is selected.
        scheduled("Fixed show", "1080p");
        pressToggle();
        Dialog picker = screen.dialog("com.altetia.mycasterpro.d.a.h");
        ListView list = picker.findViewById(R.id.broadcastlist);
        assertTrue(LiveScreen.await(() -> list.getAdapter().getCount() == 1, 10000));
        // "Upcoming" chosen twice while YouTube is slow to answer: the two loads overlap
        CountDownLatch loaded = new CountDownLatch(1);
        // Both choices are made while this thread holds the API server object's monitor; this is
        // how the test keeps the server from answering before both loads are under way.
        synchronized (google) {
            for (int i = 0; i < 2; i++) {
                picker.findViewById(R.id.rl_broadcaststatus).performClick();
                // Item 0 of the status menu is taken on each of the two passes.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            }
            // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countDown
            // runs only after every task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // after both loads
        }
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        LiveScreen.idle(0);
        // Two overlapping loads must still leave one row, not the same broadcast listed twice.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        String invalid = screen.activity.getString(R.string.youtube_warning_livestream_invalid);
        // The latest dialog is captured before each press, so the second press must raise a new
        // warning rather than match the first one still on screen.
        for (int press = 0; press < 2; press++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            picker.findViewById(R.id.rl_select).performClick();
            assertTrue("press " + press, awaitMessage(before, invalid));
        }
        // Neither refused selection may have made a broadcast ready.
        assertEquals(0, PreferenceHelper.getInt2("YT_START_STATE", 0));
    }

    @Test
    public void pickerShownWithoutAListenerClosesOnSelect() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 2);
        openScreen();
        assertTrue(LiveScreen.await(() -> !PreferenceHelper.getString2("access_token", "").isEmpty(), 10000));
        LiveBroadcast show = scheduled("Scheduled show", "variable");
        // as the fragment manager brings it back when the screen is recreated: no listener is set
        String tag = "com.altetia.mycasterpro.d.a.h";
        // Shown straight through newInstance and showDialog, without the listener that the toggle
        // path sets.
        YouTubeBroadcastDialog.newInstance().showDialog(screen.activity.getFragmentManager());
        Dialog picker = screen.dialog(tag);
        ListView list = picker.findViewById(R.id.broadcastlist);
        assertTrue(LiveScreen.await(() -> list.getAdapter().getCount() == 1, 10000));
        shadowOf(list).performItemClick(0);
        picker.findViewById(R.id.rl_select).performClick();
        // Even without a listener, selecting must remove the picker from the fragment manager
        // within 10 s and still turn on auto start at the server.
        assertTrue(LiveScreen.await(() -> screen.activity.getFragmentManager().findFragmentByTag(tag) == null, 10000));
        assertTrue(YouTubeClient.buildYouTubeClient().liveBroadcasts().list("contentDetails").setId(show.getId()).execute()
                .getItems().get(0).getContentDetails().getEnableAutoStart());
    }

    @Test
    public void editedTitleIsSentAgainAfterYouTubeRefusedIt() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 1);
        openScreen();
        assertTrue(LiveScreen.await(() -> !PreferenceHelper.getString2("access_token", "").isEmpty(), 10000));
        pressToggle();
        Dialog settings = screen.dialog("com.altetia.mycasterpro.d.a.i");
        EditText title = settings.findViewById(R.id.edt_event_title);
        title.setText("First title");
        settings.findViewById(R.id.rl_start).performClick();
        // the broadcast is made; then the channel may no longer stream, so its stream is refused
        YouTube api = YouTubeClient.buildYouTubeClient();
        // Polls the server every 20 ms for up to 10 s until the app's broadcast is listed as
        // upcoming; only then is streaming switched off, so the broadcast is created and the
        // stream request after it is refused.
        long end = System.currentTimeMillis() + 10000;
        while (api.liveBroadcasts().list("id").setBroadcastStatus("upcoming").execute().getItems().isEmpty()
                && System.currentTimeMillis() < end) Thread.sleep(20);
        google.setLiveStreamingEnabled(false);
        assertTrue(awaitMessage(null, screen.activity.getString(R.string.youtube_warning_livestream_cannot_created)));
        // Streaming is back on, so later failures can come only from the title.
        google.setLiveStreamingEnabled(true);

        // a title longer than YouTube takes, started twice
        title.setText(new String(new char[101]).replace('\0', 'x'));
        // The title is now 101 'x' characters, built by replacing the NULs of a 101-char array;
        // each of the two presses must send it again.
        for (int press = 0; press < 2; press++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // && binds tighter than ||: the wait ends on a new alert that is not a ProgressDialog,
            // or on state 1, which the check after the loop then rejects.
            settings.findViewById(R.id.rl_start).performClick();
            // the progress dialog is an AlertDialog too: the press is answered by the next other one
            assertTrue(LiveScreen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                    || PreferenceHelper.getInt2("YT_START_STATE", 0) == 1, 10000));
        }
        assertEquals("not reported ready with the old title", 0, PreferenceHelper.getInt2("YT_START_STATE", 0));
    }

    // Shared by the two chat tests: creates a broadcast with channel selection 1 and waits for
    // state 1, leaving GO LIVE to the caller.
    private void goLiveOnACreatedBroadcast() throws Exception {
        PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", 1);
        openScreen();
        pressToggle(); // READY
        screen.dialog("com.altetia.mycasterpro.d.a.i").findViewById(R.id.rl_start).performClick();
        assertTrue(LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 1, 15000));
    }

    // Chooses pause with the negative button of the stop/pause/cancel alert, then waits up to 10 s
    // for the RTMP connection to drop.
    private void pause() throws InterruptedException {
        pressToggle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(LiveScreen.await(() -> !RtmpStreamer.getInstance().isConnected(), 10000));
    }

    @Test
    public void chatAfterAPauseAndThroughAnErrorPage() throws Exception {
        // Gathers uncaught exceptions from every thread instead of letting them end that thread;
        // the list is synchronized because app threads add to it while the test reads it, and the
        // old handler comes back in finally even when an assertion fails.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            goLiveOnACreatedBroadcast();
            pressToggle(); // GO LIVE
            assertTrue(LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 4, 20000));
            String chatId = YouTubeClient.buildYouTubeClient().liveBroadcasts().list("snippet")
                    .setId(PreferenceHelper.getString2("YT_BROADCAST_ID", "")).execute().getItems().get(0).getSnippet().getLiveChatId();
            google.chat(chatId, "Viewer", "before the pause");
            ListView chat = screen.activity.findViewById(android.R.id.list);
            screen.activity.findViewById(R.id.tg_showchatview).performClick();
            assertTrue(LiveScreen.await(() -> chat.getCount() == 1, 15000));

            pause();
            // The streamer has to be running again after the pause before GO LIVE can be pressed.
            assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 10000));
            pressToggle(); // GO LIVE again, confirmed
            // Going live again after a pause asks for confirmation first.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue("chat started again, its list cleared", LiveScreen.await(() -> chat.getAdapter().getCount() == 0, 20000));
            LiveScreen.idle(0);
            assertEquals("the list view was told", 0, chat.getCount());

            // The server refuses GET liveChat/messages until switched back; refused() counts such
            // refusals, so a positive count proves a poll hit the error page.
            google.setUnavailable("GET liveChat/messages", true);
            assertTrue("a chat poll met the error page", LiveScreen.await(() -> google.refused() > 0, 20000));
            google.setUnavailable("GET liveChat/messages", false);
            google.chat(chatId, "Viewer", "after the error page");
            assertTrue("polling went on", LiveScreen.await(() -> chat.getCount() == 1, 20000));
            // "[]" is the empty list's text: no thread threw an uncaught exception at any step.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void chatIdLookupFailingWhileLiveStopsWithThePause() throws Exception {
        goLiveOnACreatedBroadcast();
        google.setUnavailable("GET videos", true); // where the chat id is looked up
        pressToggle(); // GO LIVE
        assertTrue(LiveScreen.await(() -> PreferenceHelper.getInt2("YT_START_STATE", 0) == 4, 20000));
        // An await on a condition that never holds serves as a 12 s wait while the screen keeps
        // running, giving the failing chat id lookup time to be made and refused.
        LiveScreen.await(() -> false, 12000);

        pause();
        LiveScreen.await(() -> false, 1000);
        // After a 1 s settle the refused count is taken as a baseline; the 11 s that follow must
        // add none, so any lookup still running after the pause would show up.
        int refused = google.refused();
        LiveScreen.await(() -> false, 11000);
        assertEquals("no lookups once paused", refused, google.refused());
    }
}
