package com.altetia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;

import com.altetia.streamer.queue.EncodedPacket;
import com.altetia.streamer.queue.PacketSink;

import org.junit.Test;

public class PacketSinkTest {

    private static EncodedPacket video(boolean key) {
        EncodedPacket p = EncodedPacket.obtain(0, 10);
        p.setFlags(key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        return p;
    }

    /**
     * Past the offset, unsent delta frames up to the next key frame go; audio and key frames stay,
     * and a reader asking for a dropped sequence gets the next packet kept.
     */
    @Test
    public void backlogPastOffsetDropsDeltaFramesUpToNextKeyFrame() {
        PacketSink sink = new PacketSink(20, 5);
        sink.addPacket(video(true));                     // 0, sent
        sink.setSendSequence(1);
        sink.addPacket(video(false));                    // 1
        sink.addPacket(EncodedPacket.obtainAudio(0, 4)); // 2
        sink.addPacket(video(false));                    // 3
        sink.addPacket(video(true));                     // 4
        sink.addPacket(video(false));                    // 5
        assertEquals(5, sink.getBacklog());
        sink.addPacket(video(false));                    // 6: backlog 6 > 5

        assertEquals(2, sink.getDroppedCount());
        assertEquals(4, sink.getBacklog());
        assertEquals(2, sink.getPacket(1).getSequence());
        assertEquals(4, sink.getPacket(3).getSequence());
        assertEquals(4, sink.getLastKeyFrameSequence());
        assertNull(sink.getPacket(7));
    }

    @Test
    public void fullQueueForgetsOldestAndNothingIsDroppedWithoutPublisher() {
        PacketSink sink = new PacketSink(3, 1);
        for (int i = 0; i < 5; i++) {
            sink.addPacket(video(false));
        }
        assertEquals(2, sink.getHeadSequence());
        assertEquals(0, sink.getBacklog());
        assertEquals(0, sink.getDroppedCount());
        assertEquals(2, sink.getPacket(0).getSequence());
    }
}
