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
            System.out.println(rig.events);
            String probe = LocalRtmpServer.probe(server.recording("cam1"));
            assertTrue(probe, probe.contains("aac"));
        }
    }
}
