package com.altetia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private final StreamerRig rig = new StreamerRig();

    @After
    public void tearDown() {
        RtmpStreamer.getInstance().release();
    }

    @Test
    public void goLiveToRtmpServerAndStop() throws Exception {
        try (LocalRtmpServer server = new LocalRtmpServer()) {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam1"), false);
            assertTrue(rig.events.toString(), rig.awaitEvent("audio STARTED", 5000));
            assertTrue(s.getStreamQueue().getHeadSequence() >= 0);

            rig.startStreamingAsync();
            assertTrue(rig.events.toString(), rig.awaitEvent("CONNECTED SUCCESS", 10000));
            assertTrue(s.isConnected());
            rig.await(() -> false, 2000);
            s.stopStreaming(true);
            assertTrue(rig.awaitEvent("DISCONNECTED SUCCESS", 5000));
            rig.await(() -> false, 500);
            String probe = LocalRtmpServer.probe(server.recording("cam1"));
            assertTrue(probe, probe.contains("aac"));
        }
    }

    /**
     * The publisher's own result reaches the live screen (no CONN_FAIL over it).
     */
    @Test
    public void refusedConnectionsReportTheirResult() throws Exception {
        try (LocalRtmpServer server = new LocalRtmpServer()) {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam2"), false);
            assertTrue(rig.awaitEvent("audio STARTED", 5000));

            assertEquals("DISCONNECTED URL_ERROR", goLive(s, "rtmp://127.0.0.1/nokey"));
            int closedPort;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertEquals("DISCONNECTED CONN_FAIL", goLive(s, "rtmp://127.0.0.1:" + closedPort + "/live/cam2"));
            assertEquals("DISCONNECTED PUB_TO_APP_FAILED", goLive(s, server.url("nosuchapp", "cam2")));
            assertEquals("DISCONNECTED PUB_TO_APP_FAILED", goLive(s, server.url("closed", "cam2")));

            // the key is already being published by someone else
            Process other = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "anullsrc", "-t", "20",
                    "-c:a", "aac", "-f", "flv", server.url("live", "taken")).start();
            try {
                rig.await(() -> server.recording("taken").length() > 0, 5000);
                assertEquals("DISCONNECTED STREAMKEY_ERROR", goLive(s, server.url("live", "taken")));
            } finally {
                other.destroy();
            }
            assertTrue(!s.isConnected());
        }
    }

    private String goLive(RtmpStreamer s, String url) {
        s.getStreamConfig().appName = url;
        int before = rig.events.size();
        rig.startStreamingAsync();
        rig.await(() -> rig.events.size() > before && rig.events.get(rig.events.size() - 1).startsWith("DISCONNECTED"), 15000);
        return rig.events.get(rig.events.size() - 1);
    }
}
