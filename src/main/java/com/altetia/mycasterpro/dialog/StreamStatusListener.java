package com.altetia.mycasterpro.dialog;

import com.altetia.mycasterpro.youtube.YouTubeClient;

import java.io.Serializable;

/**
 * Interface definition for a callback to be invoked with the status of a YouTube broadcast
 */
public interface StreamStatusListener extends Serializable {
    /**
     * @param  tag          a string tag that identifies the dialog that fired the event
     * @param  errorCode    error code
     * @param  state        The broadcast YouTubeBroadcast state
     */
    void onStreamStatus(String tag, int errorCode, YouTubeClient.BroadcastState state);
}
