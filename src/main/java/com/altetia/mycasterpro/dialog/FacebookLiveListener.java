package com.altetia.mycasterpro.dialog;

import com.altetia.mycasterpro.youtube.FacebookClient;

/**
 * Interface definition for a callback to be invoked when has facebook live video dialog event.
 */
public interface FacebookLiveListener {

    /**
     * @param tag        tag
     * @param errorCode  error code
     * @param broadcastInfo broadcast broadcastInfo
     */
    void onLiveEvent(String tag, int errorCode, FacebookClient.BroadcastInfo broadcastInfo);
}
