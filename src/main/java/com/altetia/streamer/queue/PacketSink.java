package com.altetia.streamer.queue;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The stream queue between the encoders and the two readers (the RTMP publisher and the MP4
 * writer). Each added packet gets the next global sequence. Readers look packets up by sequence
 * without taking them; the queue keeps at most maxItems packets. When the publisher's backlog
 * passes offset, the oldest unsent non-key video frames up to the next key frame are dropped.
 */
public class PacketSink {

    /**
     * H.264 parameter sets without start codes.
     */
    public static class CodecConfig {
        public byte[] sps;
        public int spsLength;
        public byte[] pps;
        public int ppsLength;
    }

    private final int maxItems;
    private final int offset;
    private final ArrayList<EncodedPacket> packets = new ArrayList<>();
    private long nextSequence = 0;
    /** Next sequence the publisher will send; -1 while nothing publishes. */
    private long sendSequence = -1;
    private long droppedCount = 0;
    private CodecConfig codecConfig;
    private byte[] audioConfig;

    public PacketSink(int maxItems, int offset) {
        this.maxItems = Math.max(1, maxItems);
        this.offset = offset;
    }

    public synchronized void addPacket(EncodedPacket packet) {
        packet.setSequence(nextSequence++);
        packets.add(packet);
        if (packets.size() > maxItems) {
            packets.remove(0);
        }
        if (sendSequence >= 0 && getBacklog() > offset) {
            dropVideo();
        }
        notifyAll();
    }

    /**
     * Drops unsent non-key video from the oldest unsent packet up to the next key frame.
     */
    private void dropVideo() {
        Iterator<EncodedPacket> it = packets.iterator();
        while (it.hasNext()) {
            EncodedPacket p = it.next();
            if (p.getSequence() < sendSequence || p.getType() != EncodedPacket.SampleType.VIDEO) {
                continue;
            }
            if (p.isKeyFrame()) {
                break;
            }
            it.remove();
            droppedCount++;
        }
    }

    public synchronized void setCodecConfig(CodecConfig config) {
        codecConfig = config;
    }

    public synchronized CodecConfig getCodecConfig() {
        return codecConfig;
    }

    /**
     * The AAC AudioSpecificConfig (csd-0).
     */
    public synchronized void setAudioConfig(byte[] config) {
        audioConfig = config;
    }

    public synchronized byte[] getAudioConfig() {
        return audioConfig;
    }

    /**
     * The number of packets the publisher has not sent yet (0 while nothing publishes).
     */
    public synchronized int getBacklog() {
        if (sendSequence < 0) {
            return 0;
        }
        int count = 0;
        for (int i = packets.size() - 1; i >= 0 && packets.get(i).getSequence() >= sendSequence; i--) {
            count++;
        }
        return count;
    }

    /**
     * The sequence of the oldest packet held, or the next one to come when the queue is empty.
     */
    public synchronized long getHeadSequence() {
        return packets.isEmpty() ? nextSequence : packets.get(0).getSequence();
    }

    /**
     * The packet with this sequence, or the next one held after it when it was dropped; null when
     * it has not arrived yet.
     */
    public synchronized EncodedPacket getPacket(long sequence) {
        for (EncodedPacket p : packets) {
            if (p.getSequence() >= sequence) {
                return p;
            }
        }
        return null;
    }

    /**
     * Like getPacket, waiting up to timeoutMs for it to arrive.
     */
    public synchronized EncodedPacket waitPacket(long sequence, long timeoutMs) throws InterruptedException {
        EncodedPacket p = getPacket(sequence);
        if (p == null && timeoutMs > 0) {
            wait(timeoutMs);
            p = getPacket(sequence);
        }
        return p;
    }

    /**
     * The sequence of the newest video key frame held, or -1.
     */
    public synchronized long getLastKeyFrameSequence() {
        for (int i = packets.size() - 1; i >= 0; i--) {
            EncodedPacket p = packets.get(i);
            if (p.getType() == EncodedPacket.SampleType.VIDEO && p.isKeyFrame()) {
                return p.getSequence();
            }
        }
        return -1;
    }

    /**
     * Set by the publisher: the next sequence it will send, or -1 when it stops.
     */
    public synchronized void setSendSequence(long sequence) {
        sendSequence = sequence;
    }

    public synchronized long getDroppedCount() {
        return droppedCount;
    }
}
