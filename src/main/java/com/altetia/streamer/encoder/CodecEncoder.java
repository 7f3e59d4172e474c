package com.altetia.streamer.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.altetia.streamer.DebugLogger;

abstract class CodecEncoder {
    protected MediaFormat format;
    protected MediaCodec codec;
    protected MediaCodecInfo.CodecCapabilities codecCapabilities;
    private CodecState state;

    /**
     * Constructs the codec encoder
     */
    public CodecEncoder() {
        this.state = CodecState.STOPPED;
    }

    /**
     * Gets the instance of the codec
     *
     * @return the codec, or null if released
     */
    public MediaCodec getCodec() {
        return codec;
    }

    /**
     * Gets codec format
     *
     * @return the codec format, or null if released
     */
    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Prepares codec for use
     */
    public void prepare() {
        // Configures only from STOPPED, so a second prepare is ignored; stop() returns to STOPPED,
        // which lets the codec be configured again.
        if (codec == null || state != CodecState.STOPPED) {
            return;
        }
        DebugLogger.verbose("MediaCodecEncoderState", "Pre configure");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        setState(CodecState.READY);
    }

    /**
     * Starts the codec for encoding purpose
     */
    public void start() {
        // A CodecException leaves the state FAILED, and prepare, start and stop all return early
        // from FAILED.
        if (codec == null || state != CodecState.READY) {
            return;
        }
        try {
            codec.start();
            setState(CodecState.STARTED);
        } catch (MediaCodec.CodecException e) {
            DebugLogger.debug("MediaCodecEncoderState", Log.getStackTraceString(e));
            setState(CodecState.FAILED);
        }
    }

    /**
     * Stops the codec
     */
    public void stop() {
        if (codec == null || state != CodecState.STARTED) {
            return;
        }
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            DebugLogger.debug("MediaCodecEncoderState", Log.getStackTraceString(e));
        } finally {
            // Set even when stop throws, so a later prepare can still configure.
            setState(CodecState.STOPPED);
        }
    }

    /**
     * Releases codec instance
     */
    public synchronized void release() {

        // Stops first, then releases; the null codec turns every later call into a no-op.
        if (codec != null) {
            stop();
            codec.release();
            setState(CodecState.RELEASED);
            codec = null;
        }
        format = null;
        codecCapabilities = null;
    }

    /**
     * Sets the internal encoder state
     *
     * @param state the new state
     */
    private void setState(CodecState state) {
        this.state = state;
    }

    /**
     * Codec encoder states
     */
    public enum CodecState {
        READY,
        STARTED,
        STOPPED,
        RELEASED,
        FAILED
    }


}
