/*
 * create() fills an H.264 MediaFormat from CameraSettings, makes the codec by MIME type and keeps
 * its capabilities; configure() only runs prepare(), and updateBitrate changes the rate of a codec
 * that is already running.
 */
package com.altetia.streamer.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.altetia.streamer.DebugLogger;
import com.altetia.streamer.video.CameraSettings;

/**
 * The H.264 encoder fed from a surface. VideoManager adds the colour format and profile before
 * configure().
 */
public class VideoEncoder extends CodecEncoder {
    public static final String MIME_TYPE = "video/avc";

    /**
     * Returns null when no encoder can be made.
     */
    public static VideoEncoder create(CameraSettings settings) {
        if (settings == null || settings.resolution == null) {
            return null;
        }
        VideoEncoder encoder = new VideoEncoder();
        try {
            encoder.format = MediaFormat.createVideoFormat(MIME_TYPE, settings.resolution.width, settings.resolution.height);
            // A positive currentBitrate takes precedence over bitrate.
            encoder.format.setInteger(MediaFormat.KEY_BIT_RATE, settings.currentBitrate > 0 ? settings.currentBitrate : settings.bitrate);
            // An fps of 0 or below falls back to 30.
            encoder.format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps > 0 ? settings.fps : 30);
            // keyFrameInterval is passed unchecked, in seconds, as MediaFormat reads it.
            encoder.format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.keyFrameInterval);
            encoder.codec = MediaCodec.createEncoderByType(MIME_TYPE);
            // The capabilities for the MIME type are kept with the encoder; a failure here also
            // ends in null.
            encoder.codecCapabilities = encoder.codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
        } catch (Exception e) {
            // Any exception releases the partly built encoder.
            DebugLogger.debug("VideoEncoder", Log.getStackTraceString(e));
            encoder.release();
            return null;
        }
        return encoder;
    }

    public void configure() {
        prepare();
    }

    /**
     * Changes the running encoder's target rate (bit/s).
     */
    public boolean updateBitrate(int bitrate) {
        // With no codec there is nothing to change, so the result is false.
        if (codec == null) {
            return false;
        }
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            // setParameters changes the rate without reconfiguring; the format is updated only
            // after it succeeds, so it stays in line with the rate in use.
            codec.setParameters(params);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            return true;
        } catch (IllegalStateException e) {
            DebugLogger.debug("VideoEncoder", Log.getStackTraceString(e));
            return false;
        }
    }
}
