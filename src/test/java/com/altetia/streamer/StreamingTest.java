/*
 * End-to-end Robolectric tests of RtmpStreamer. The rig builds a streamer aimed at a
 * LocalRtmpServer, the camera and encoder shadows feed its capture, and every state change the app
 * reports lands in rig.events as text such as "video STARTED" or "DISCONNECTED SOC_ERROR". Each
 * test waits on those strings with a timeout, then checks the streamer's flags, the server's
 * recording or the record folder. Capture comes up on its own after createStreamer, but a stream
 * starts only with startStreamingAsync.
 */
package com.altetia.streamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class StreamingTest {
    private final StreamerRig rig = new StreamerRig();

    @After
    public void tearDown() {
        // The streamer is reached through getInstance, so it is released after every test,
        // including a failed one, before the next test's createStreamer.
        RtmpStreamer.getInstance().release();
    }

    @Test
    public void goLiveToRtmpServerAndStop() throws Exception {
        try (LocalRtmpServer server = new LocalRtmpServer()) {
            // The false turns file recording off; the recording tests pass true.
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam1"), false);
            assertTrue(rig.events.toString(), rig.awaitEvent("audio STARTED", 5000));
            assertTrue(rig.events.toString(), rig.awaitEvent("video STARTED", 10000));
            assertTrue(s.isStarted());
            // The test goes live only once a key frame is in the stream queue; a negative sequence
            // is taken as none yet.
            assertTrue(rig.await(() -> s.getStreamQueue().getLastKeyFrameSequence() >= 0, 5000));

            rig.startStreamingAsync();
            assertTrue(rig.events.toString(), rig.awaitEvent("CONNECTED SUCCESS", 10000));
            assertTrue(s.isConnected());
            // A condition that is never true turns await into a plain two-second pause while media
            // flows to the server.
            rig.await(() -> false, 2000);
            s.stopStreaming(true);
            assertTrue(rig.awaitEvent("DISCONNECTED SUCCESS", 5000));
            rig.await(() -> false, 500);
            String probe = LocalRtmpServer.probe(server.recording("cam1"));
            assertTrue(probe, probe.contains("h264,320,240") && probe.contains("aac"));
        }
    }

    /**
     * With SETTING_RECORD the stream is also written to movie_yyyyMMdd_HHmmss.mp4 from its first
     * key frame, and the file is closed when the stream stops.
     */
    @Test
    public void recordToFileWhileLive() throws Exception {
        try (LocalRtmpServer server = new LocalRtmpServer()) {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam3"), true);
            assertTrue(rig.awaitEvent("video STARTED", 10000) && rig.awaitEvent("audio STARTED", 5000));
            rig.startStreamingAsync();
            assertTrue(rig.events.toString(), rig.awaitEvent("record STARTED", 10000));
            rig.await(() -> false, 1500);
            s.stopStreaming(true);
            assertTrue(rig.events.toString(), rig.awaitEvent("record STOPPED", 5000));
            File[] files = rig.recordDir.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName(), files[0].getName().matches("movie_\\d{8}_\\d{6}\\.mp4"));
            // the first sample written is the key frame as the encoder gave it (Annex B)
            byte[] head = new byte[4];
            try (java.io.FileInputStream in = new java.io.FileInputStream(files[0])) {
                // A file shorter than four bytes fails here instead of comparing the zeros head
                // was created with.
                assertEquals(4, in.read(head));
            }
            assertArrayEquals(new byte[]{0, 0, 0, 1}, head);
        }
    }

    /**
     * Recording while the microphone never started (a Bluetooth headset that did not connect):
     * the file never gets its audio track, so nothing is written and saving is reported failed.
     */
    @Test
    public void recordingWithoutAudioTrackFails() throws Exception {
        try (LocalRtmpServer server = new LocalRtmpServer()) {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam7"), true);
            assertTrue(rig.awaitEvent("video STARTED", 10000) && rig.awaitEvent("audio STARTED", 5000));
            // Stopping audio after it has started stands in for a microphone that never came up.
            s.stopAudioCapture();
            rig.startStreamingAsync();
            assertTrue(rig.awaitEvent("CONNECTED SUCCESS", 10000) && rig.awaitEvent("record INITIALIZED", 5000));
            rig.await(() -> false, 500);
            s.stopStreaming(true);
            // Stopping the stream is what makes the recorder report FAILED, and the folder must
            // then be empty.
            assertTrue(rig.events.toString(), rig.awaitEvent("record FAILED", 5000));
            assertEquals(0, rig.recordDir.listFiles().length);
        }
    }

    /**
     * After a stream ends, capture keeps running and the next Go Live works; a server that goes
     * away mid-stream is reported as a socket error.
     */
    @Test
    public void secondStreamAndServerDropOut() throws Exception {
        // This is not a try-with-resources because the test closes the server mid-stream, and the
        // finally block then closes it a second time.
        LocalRtmpServer server = new LocalRtmpServer();
        try {
            RtmpStreamer s = rig.createStreamer(server.url("live", "cam4"), false);
            assertTrue(rig.awaitEvent("video STARTED", 10000) && rig.awaitEvent("audio STARTED", 5000));
            rig.startStreamingAsync();
            assertTrue(rig.awaitEvent("CONNECTED SUCCESS", 10000));
            s.stopStreaming(true);
            assertTrue(rig.awaitEvent("DISCONNECTED SUCCESS", 5000));
            assertTrue(s.isStarted());

            // The list is cleared so that the first stream's CONNECTED SUCCESS cannot satisfy the
            // next wait at once.
            rig.events.clear();
            rig.startStreamingAsync();
            assertTrue(rig.events.toString(), rig.awaitEvent("CONNECTED SUCCESS", 10000));
            server.close();
            assertTrue(rig.events.toString(), rig.awaitEvent("DISCONNECTED SOC_ERROR", 10000));
            assertFalse(s.isConnected());
        } finally {
            server.close();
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

            // A URL whose path has a single part gives URL_ERROR.
            assertEquals("DISCONNECTED URL_ERROR", goLive(s, "rtmp://127.0.0.1/nokey"));
            int closedPort;
            // Binding to port 0 gets a free port. The socket is closed again at once, so nothing
            // listens there when the streamer connects.
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertEquals("DISCONNECTED CONN_FAIL", goLive(s, "rtmp://127.0.0.1:" + closedPort + "/live/cam2"));
            // Both the nosuchapp and closed apps must come back as PUB_TO_APP_FAILED, not
            // CONN_FAIL.
            assertEquals("DISCONNECTED PUB_TO_APP_FAILED", goLive(s, server.url("nosuchapp", "cam2")));
            assertEquals("DISCONNECTED PUB_TO_APP_FAILED", goLive(s, server.url("closed", "cam2")));

            // the key is already being published by someone else
            Process other = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i", "anullsrc", "-t", "20",
                    "-c:a", "aac", "-f", "flv", server.url("live", "taken")).start();
            try {
                // The wait ends once the server has recorded bytes for that key; its result is not
                // asserted.
                rig.await(() -> server.recording("taken").length() > 0, 5000);
                assertEquals("DISCONNECTED STREAMKEY_ERROR", goLive(s, server.url("live", "taken")));
            } finally {
                other.destroy();
            }
            assertTrue(!s.isConnected());
        }
    }

    // Points the config at url, starts a stream, and waits up to 15 seconds for a new last event
    // beginning with DISCONNECTED. It returns the last event even on timeout, so the assertion
    // shows what came instead.
    private String goLive(RtmpStreamer s, String url) {
        s.getStreamConfig().url = url;
        int before = rig.events.size();
        rig.startStreamingAsync();
        rig.await(() -> rig.events.size() > before && rig.events.get(rig.events.size() - 1).startsWith("DISCONNECTED"), 15000);
        return rig.events.get(rig.events.size() - 1);
    }
}
