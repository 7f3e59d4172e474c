/*
 * Drives the shared RtmpStreamer, set up by StreamerRig, against a local StandInRtmpIngest and
 * checks the connection events it reports. One test covers refused and accepted credentials
 * against a server account, and the other covers packet loss when the server reads slowly. Each
 * test waits for audio and video capture to start before it connects.
 */
package com.altetia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class RtmpIngestTest {
    private final StreamerRig rig = new StreamerRig();

    @After
    public void tearDown() {
        // getInstance hands back one shared streamer, so releasing it here keeps one test's
        // capture and connection out of the next.
        RtmpStreamer.getInstance().release();
    }

    /**
     * A server that wants a user and password (Wowza): none given, a wrong one, the right one.
     */
    @Test
    public void serverAuthentication() throws Exception {
        try (StandInRtmpIngest server = new StandInRtmpIngest("alice", "secret")) {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam5"), false);
            assertTrue(rig.awaitEvent("audio STARTED", 5000) && rig.awaitEvent("video STARTED", 10000));
            RtmpStreamer.StreamConfig config = s.getStreamConfig();

            // The rig's config starts with authentication on and an empty user, so the first
            // attempt is refused; the same config object is then edited in place between attempts.
            assertEquals("DISCONNECTED AUTH_REQUIRED", goLive());
            config.userName = "alice";
            config.password = "wrong";
            assertEquals("DISCONNECTED AUTH_FAIL", goLive());
            config.password = "secret";
            // A good login ends in a CONNECTED event, not a DISCONNECTED one, so goLive's wait
            // does not fit here.
            rig.startStreamingAsync();
            assertTrue(rig.events.toString(), rig.awaitEvent("CONNECTED SUCCESS", 10000));
            assertTrue(server.published);
            s.stopStreaming(true);
        }
    }

    /**
     * An uplink slower than the encoders: the queue drops video and the live screen is told.
     */
    @Test
    public void slowUplinkReportsPacketLoss() throws Exception {
        try (StandInRtmpIngest server = new StandInRtmpIngest(null, null)) {
            // The server sleeps 51 ms after each read (1000 * 1024 / 20000, rounded down), so it
            // takes at most about 20 KB a second.
            server.readRate = 20000;
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam6"), false);
            assertTrue(rig.awaitEvent("audio STARTED", 5000) && rig.awaitEvent("video STARTED", 10000));
            rig.startStreamingAsync();
            assertTrue(rig.awaitEvent("CONNECTED SUCCESS", 10000));
            assertTrue(rig.events.toString(), rig.awaitEvent("CONNECTED PACKET_LOSS", 30000));
            assertTrue(s.getStreamQueue().getDroppedCount() > 0);
            s.stopStreaming(true);
        }
    }

    // Counts the events first, then waits up to 15 s for a newer last event that starts with
    // DISCONNECTED; on timeout it still returns the last event, so assertEquals shows what arrived
    // instead.
    private String goLive() {
        int before = rig.events.size();
        rig.startStreamingAsync();
        rig.await(() -> rig.events.size() > before && rig.events.get(rig.events.size() - 1).startsWith("DISCONNECTED"), 15000);
        return rig.events.get(rig.events.size() - 1);
    }
}
