package com.altetia.streamer.video;

import android.media.MediaCodecInfo;

import com.altetia.streamer.RtmpStreamer.Resolution;

/**
 * The encoder settings: stream size, frame rate, key-frame interval and the bitrate limits (bit/s)
 * the adaptive bitrate moves between. currentBitrate starts at bitrate.
 */
public class CameraSettings {
    public Resolution resolution;
    public int fps = 30;
    public int keyFrameInterval = 2;
    public int bitrate;
    public int currentBitrate;
    public int minBitrate;
    public int maxBitrate;
    /** the highest rate the adaptive bitrate steps up to */
    public int peakBitrate;
    /** headroom above a newly set bitrate, in percent */
    public int peakPercent;
    public MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
    public boolean stabilization;
}
