/*
 * Wraps one encoded frame's bytes together with its kind, encoder frame index, sink sequence,
 * timestamp and codec flags; data is allocated at creation and filled by the caller, while the
 * sequence can only be set from inside the queue package.
 */
package com.altetia.streamer.queue;

import android.media.MediaCodec;

/**
 * One encoded audio or video frame in the stream queue. The sink gives it a global sequence
 * when it is added; the RTMP publisher and the MP4 writer both read it by that sequence.
 */
public class EncodedPacket {
    public enum SampleType {
        AUDIO, VIDEO
    }

    private final SampleType type;
    private final long frameIndex;
    private final byte[] data;
    private byte[] rawData;
    /**
     * -1 until the sink assigns a sequence.
     */
    private long sequence = -1;
    private long timestamp;
    private int flags;

    private EncodedPacket(SampleType type, long frameIndex, int len) {
        this.type = type;
        this.frameIndex = frameIndex;
        // Fixed length, so the caller copies exactly len bytes into getData().
        this.data = new byte[len];
    }

    /**
     * A video packet of len bytes; frameIndex is the encoder's own frame counter.
     */
    public static EncodedPacket obtain(long frameIndex, int len) {
        return new EncodedPacket(SampleType.VIDEO, frameIndex, len);
    }

    /**
     * The audio counterpart of obtain; each call allocates a fresh packet and array.
     */
    public static EncodedPacket obtainAudio(long frameIndex, int len) {
        return new EncodedPacket(SampleType.AUDIO, frameIndex, len);
    }

    /**
     * Package-private, so only the queue package can number packets.
     */
    void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getSequence() {
        return sequence;
    }

    public SampleType getType() {
        return type;
    }

    public long getFrameIndex() {
        return frameIndex;
    }

    /**
     * Presentation time in microseconds.
     */
    public void setTimestamp(long us) {
        timestamp = us;
    }

    public long getPresentationTime() {
        return timestamp;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * True when the codec flagged the buffer as a key frame; audio packets carry whatever flags
     * their encoder gave them.
     */
    public boolean isKeyFrame() {
        return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    /**
     * The payload: for video the frame without its leading start code, for audio a raw AAC frame.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the same array as getData.
     */
    public byte[] getAudioData() {
        return data;
    }

    /**
     * The whole codec buffer, start code included, kept for the MP4 writer while one is attached.
     */
    public void setRawData(byte[] raw) {
        rawData = raw;
    }

    /**
     * Null unless setRawData has been called.
     */
    public byte[] getRawData() {
        return rawData;
    }
}
