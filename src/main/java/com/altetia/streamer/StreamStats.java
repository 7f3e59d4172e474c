package com.altetia.streamer;

public class StreamStats {
    public long bytesSent      = 0;
    public long bytesDropped   = 0;
    public long framesSent     = 0;
    public long framesDropped  = 0;
    public long elapsedMillis  = 0;
    /**
     * Starts at -1 rather than 0, so a stored zero stays distinguishable.
     */
    public int lastErrorCode   = -1;
    /** live-screen rate readout: wall-clock ms, bytes sent at the last update, kbit/s */
    public long startTime      = 0;
    public long lastUpdateTime = 0;
    public long lastBytes      = 0;
    public long bitrate        = 0;
    public long elapsedSeconds = 0;
    public int status          = 0;
}
