package com.altetia.mycasterpro.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.model.StreamStats;
import com.altetia.mycasterpro.youtube.YouTubeClient.BroadcastState;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.Video;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import standin.GoogleApiServer;

/** The YouTube jobs of the dialogs and the live screen, through YouTubeClient, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeClientTest extends GoogleStandInTest {
    private YouTube yt;

    @Before
    public void signIn() {
        signInAndExchange();
        yt = YouTubeClient.buildYouTubeClient();
    }

    /** A new broadcast with a reusable stream bound to it, as YouTubeSettingsDialog makes them. */
    private BroadcastState newBoundBroadcast(String title) {
        BroadcastState state = YouTubeClient.createBroadcast(yt, title, title + " by myCaster", Visibility.UNLISTED.toString(), LatencyMode.LATENCY_LOW);
        assertNull(state.getStatus());
        YouTubeClient.createReusableLiveStream(state, yt);
        return YouTubeClient.bindBroadcast(state, yt, state.getBroadcast().getId(), state.getLiveStream().getId());
    }

    private String streamKey(BroadcastState state) {
        return state.getLiveStream().getCdn().getIngestionInfo().getStreamName();
    }

    @Test
    public void fetchesTheChannelAndTheAssignableCategories() throws Exception {
        Channel channel = YouTubeClient.fetchChannel(null, null);
        assertEquals(GoogleApiServer.ACCOUNT_NAME, channel.getSnippet().getTitle());
        assertEquals("US", channel.getSnippet().getCountry());

        JSONArray categories = YouTubeClient.fetchVideoCategories(yt);
        assertEquals(15, categories.length());
        for (int i = 0; i < categories.length(); i++) assertNotEquals(18, categories.getJSONObject(i).getInt("id"));
    }

    @Test
    public void createsBindsRunsCompletesAndDeletesABroadcast() throws Exception {
        BroadcastState state = newBoundBroadcast("Morning show");
        String id = state.getBroadcast().getId();
        assertEquals("rtmp://127.0.0.1:1935/live/" + streamKey(state), state.getRtmpUrl());
        assertEquals("ready", YouTubeClient.fetchLifeCycleStatus(yt, id).getValue());
        assertEquals("noData", YouTubeClient.fetchStreamStatus(yt, state.getLiveStream().getId()).getHealthStatus().getStatus());

        // Nothing is received yet, so the broadcast can't go live.
        assertEquals(ErrorType.SERVER_ERROR, YouTubeClient.transitionBroadcast(yt, id, BroadcastStatus.LIVE.toString()).getErrorType());

        rtmpHook("on_publish", streamKey(state));
        assertEquals("good", YouTubeClient.fetchStreamStatus(yt, state.getLiveStream().getId()).getHealthStatus().getStatus());
        // Auto start took it live; the transition finds it there.
        assertEquals(true, YouTubeClient.transitionBroadcast(yt, id, BroadcastStatus.LIVE.toString()).getValue());
        assertEquals("live", YouTubeClient.fetchBroadcastStatus(yt, id).getBroadcastStatus().getLifeCycleStatus());

        assertEquals(true, YouTubeClient.completeBroadcast(yt, id).getValue());
        assertEquals("complete", YouTubeClient.fetchBroadcast(yt, id).getLifeCycleStatus());
        assertEquals(true, YouTubeClient.deleteBroadcast(yt, id).getValue());
        assertEquals(ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND, YouTubeClient.fetchBroadcast(yt, id).getStatus());
        assertEquals(ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND, YouTubeClient.fetchBroadcastStatus(yt, id).getError());
    }

    @Test
    public void updatesABroadcastThenTurnsAutoStartOff() throws Exception {
        BroadcastState state = newBoundBroadcast("First title");
        String id = state.getBroadcast().getId();
        BroadcastState fetched = YouTubeClient.fetchBroadcast(yt, id);
        YouTubeClient.updateBroadcastDetails(fetched, yt, "Second title", "about it", Visibility.PRIVATE.toString(), LatencyMode.LATENCY_ULTRA_LOW);
        YouTubeClient.setAutoStart(fetched, yt, false);
        assertNull(fetched.getStatus());

        LiveBroadcast stored = YouTubeClient.fetchBroadcast(yt, id).getBroadcast();
        assertEquals("Second title", stored.getSnippet().getTitle());
        assertEquals("private", stored.getStatus().getPrivacyStatus());
        assertEquals("ultraLow", stored.getContentDetails().getLatencyPreference());
        assertFalse(stored.getContentDetails().getEnableAutoStart());
        assertEquals(state.getLiveStream().getId(), stored.getContentDetails().getBoundStreamId());

        // Without auto start, a received stream leaves it ready until the app moves it to live.
        rtmpHook("on_publish", streamKey(state));
        assertEquals("ready", YouTubeClient.fetchLifeCycleStatus(yt, id).getValue());
        assertEquals(true, YouTubeClient.transitionBroadcast(yt, id, BroadcastStatus.LIVE.toString()).getValue());
        assertEquals("live", YouTubeClient.fetchLifeCycleStatus(yt, id).getValue());
    }

    @Test
    public void listsUpcomingAndActiveBroadcasts() throws Exception {
        BroadcastState live = newBoundBroadcast("Live one");
        BroadcastState upcoming = newBoundBroadcast("Later one");
        rtmpHook("on_publish", streamKey(live));

        List<LiveBroadcast> active = YouTubeClient.listBroadcastsByStatus(yt, "active", null);
        List<LiveBroadcast> later = YouTubeClient.listBroadcastsByStatus(yt, "upcoming", null);
        assertEquals(1, active.size());
        assertEquals(live.getBroadcast().getId(), active.get(0).getId());
        assertEquals(1, later.size());
        assertEquals(upcoming.getBroadcast().getId(), later.get(0).getId());
        assertEquals(upcoming.getLiveStream().getId(), later.get(0).getContentDetails().getBoundStreamId());
    }

    @Test
    public void pagesThroughMyStreams() {
        for (int i = 0; i < 2; i++) YouTubeClient.createLiveStream(new BroadcastState(), yt); // and the default stream: three
        YouTubeClient.LiveStreamPage page = YouTubeClient.listMyLiveStreams(yt, new YouTubeClient.LiveStreamPage(2));
        assertEquals(2, page.items.size());
        assertNotNull(page.pageToken);
        YouTubeClient.listMyLiveStreams(yt, page);
        assertEquals(1, page.items.size());
        assertNull(page.pageToken);
        assertNull(page.status);
    }

    @Test
    public void readsStatisticsChatAndDetails() throws Exception {
        BroadcastState state = newBoundBroadcast("Stats");
        String id = state.getBroadcast().getId();
        rtmpHook("on_publish", streamKey(state));
        server.setStatistics(id, 120, 7, 1, 15);

        StreamStats stats = (StreamStats) YouTubeClient.fetchVideoStatistics(yt, id).getValue();
        assertEquals(120, stats.getViewCount());
        assertEquals(15, stats.getLiveViewCount());
        assertEquals(7, stats.getLikeCount());

        // The chat, read as the live screen polls it.
        String chatId = YouTubeClient.fetchLiveChatId(yt, id).getStringValue();
        server.chat(chatId, "Viewer", "hello");
        LiveChatMessageListResponse first = yt.liveChatMessages().list(chatId, "snippet, authorDetails").execute();
        assertEquals(1, first.getItems().size());
        assertEquals("hello", first.getItems().get(0).getSnippet().getDisplayMessage());
        assertEquals("Viewer", first.getItems().get(0).getAuthorDetails().getDisplayName());
        LiveChatMessageListResponse next = yt.liveChatMessages().list(chatId, "snippet, authorDetails")
                .setPageToken(first.getNextPageToken()).execute();
        assertTrue(next.getItems().isEmpty());

        YouTubeClient.completeBroadcast(yt, id);
        StreamStats details = (StreamStats) YouTubeClient.fetchVideoDetails(yt, id).getValue();
        assertEquals(1, details.getCommentCount());
        assertTrue(details.getDuration().startsWith("PT"));
        assertEquals(server.baseUrl() + "vi/" + id + "/mqdefault_live.jpg", details.getThumbnailUrl());
        assertNotNull(YouTubeClient.fetchVideoStatistics(yt, id).getValue());
        assertNull(YouTubeClient.fetchLiveChatId(yt, id).getValue());
    }

    @Test
    public void setsTheVideoCategoryOnlyToAnAssignableOne() throws Exception {
        String id = newBoundBroadcast("Category").getBroadcast().getId();
        assertTrue(YouTubeClient.updateVideoCategory(yt, id, 20));
        assertFalse(YouTubeClient.updateVideoCategory(yt, id, 18));
        Video video = yt.videos().list("snippet").setId(id).execute().getItems().get(0);
        assertEquals("20", video.getSnippet().getCategoryId());
        assertEquals("myCaster", video.getSnippet().getTags().get(0));
    }

    @Test
    public void aChannelNotEnabledForLiveGetsThatError() {
        server.setLiveStreamingEnabled(false);
        BroadcastState state = YouTubeClient.createBroadcast(yt, "", "", Visibility.PUBLIC.toString(), LatencyMode.LATENCY_NORMAL);
        assertEquals(ErrorType.LIVE_STREAMING_NOT_ENABLED, state.getStatus());
        assertEquals(string(R.string.youtube_response_livestreamingnotenabled), state.getStatus().toString());
        assertEquals(ErrorType.LIVE_STREAMING_NOT_ENABLED, YouTubeClient.createReusableLiveStream(new BroadcastState(), yt).getStatus());
    }

    @Test
    public void anExpiredTokenIsAnAuthError() {
        server.setTokenLifetime(0);
        signInAndExchange();
        yt = YouTubeClient.buildYouTubeClient();
        assertEquals(ErrorType.YOUTUBE_AUTH_ERROR, YouTubeClient.fetchLifeCycleStatus(yt, "any").getErrorType());
        // A refused insert is reported too (the plain JVM's HttpURLConnection drops the body of a
        // 401 to a POST, so its reason is not known here).
        assertNotNull(YouTubeClient.createBroadcast(yt, "t", "", "public", LatencyMode.LATENCY_LOW).getStatus());
        assertNull(YouTubeClient.fetchChannel(null, null));
    }

    @Test
    public void noServerIsANetworkError() {
        server.stop();
        assertEquals(ErrorType.NETWORK_ERROR, YouTubeClient.createBroadcast(yt, "t", "", "public", LatencyMode.LATENCY_LOW).getStatus());
        assertEquals(ErrorType.NETWORK_ERROR, YouTubeClient.fetchLifeCycleStatus(yt, "any").getErrorType());
        assertNull(YouTubeClient.listBroadcastsByStatus(yt, "upcoming", null));
        assertEquals(0, YouTubeClient.fetchVideoCategories(yt).length());
    }

    @Test
    public void createsABroadcastWhereTheLocaleWritesOtherDigits() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            BroadcastState state = YouTubeClient.createBroadcast(yt, "", "", Visibility.PUBLIC.toString(), LatencyMode.LATENCY_NORMAL);
            assertNull(state.getStatus());
            assertNotNull(state.getBroadcast().getSnippet().getScheduledStartTime());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
