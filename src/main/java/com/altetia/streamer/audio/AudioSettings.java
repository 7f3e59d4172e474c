/*
 * Plain mutable defaults: 44.1 kHz mono AAC at 64 kbit/s from the camcorder source; setting mute,
 * or setting soundEnabled to false, makes the capture encode silence.
 */
package com.altetia.streamer.audio;

import android.media.MediaRecorder;

/**
 * Microphone and AAC settings (the app builds them as its audio config).
 */
public class AudioSettings {
    public boolean soundEnabled = true;
    public int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    public int sampleRate = 44100;
    public int bitrate = 64000;
    public int channelCount = 1;
    public boolean mute = false;
}
