/*
 * create() fills a MediaFormat for AAC-LC from AudioSettings and makes an encoder by MIME type;
 * the stored sample rate and clamped channel count are what AudioCapture uses to size its reads
 * and compute timestamps.
 */
package com.altetia.streamer.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.altetia.streamer.DebugLogger;
import com.altetia.streamer.audio.AudioSettings;

/**
 * The AAC-LC encoder fed with PCM buffers by AudioCapture.
 */
public class AudioEncoder extends CodecEncoder {
    public static final String MIME_TYPE = "audio/mp4a-latm";

    private int sampleRate;
    private int channelCount;

    /**
     * Returns null when no encoder can be made. A channel count below 1 counts as mono.
     */
    public static AudioEncoder create(AudioSettings settings) {
        if (settings == null) {
            return null;
        }
        AudioEncoder encoder = new AudioEncoder();
        try {
            // The sample rate is passed through unchecked.
            encoder.sampleRate = settings.sampleRate;
            // Clamped to 1..2, so a count above 2 becomes stereo: 6 gives 2.
            encoder.channelCount = Math.max(1, Math.min(2, settings.channelCount));
            encoder.format = MediaFormat.createAudioFormat(MIME_TYPE, encoder.sampleRate, encoder.channelCount);
            encoder.format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrate);
            // Asks for input buffers of at least 16384 bytes, so one read of 2048 (mono) or 4096
            // (stereo) bytes fits.
            encoder.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder.codec = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (Exception e) {
            DebugLogger.debug("AudioEncoder", Log.getStackTraceString(e));
            encoder.release();
            return null;
        }
        return encoder;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
