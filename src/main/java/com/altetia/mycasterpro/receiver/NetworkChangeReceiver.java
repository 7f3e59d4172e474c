/*
 * Handles a received broadcast by reading the network code once and stopping the shared
 * RtmpStreamer instance when that code is 0 and the streamer reports a connection. Both branches
 * apply the same test and differ only in their log text.
 */
package com.altetia.mycasterpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.streamer.RtmpStreamer;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static String tag = "NetworkChangeReceiver";

    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Read before branching so both paths test the same value.
        int iNetStatus = NetworkType.getNetworkCode(context);

        // A network code of 0 means no connection; stop a running stream then.
        if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()))
        {
            LogUtils.logDebug(tag, "NetworkChangeReceiver CONNECTIVITY_CHANGE: " + iNetStatus);
            // The isConnected check skips the stop call when nothing is streaming.
            if (iNetStatus == 0 && RtmpStreamer.getInstance().isConnected()) {
                Log.d(tag, "NetworkChangeReceiver NETWORK_STATUS_NOT_CONNECTED 2:  stopStreamer");
                RtmpStreamer.getInstance().stopStreaming(false);
            }
        }
        else
        {
            // Any other action delivered here gets the same test.
            LogUtils.logDebug(tag, "NetworkChangeReceiver 0: " + iNetStatus);
            if (iNetStatus == 0 && RtmpStreamer.getInstance().isConnected()) {
                Log.d(tag, "NetworkChangeReceiver NETWORK_STATUS_NOT_CONNECTED 1:  stopStreamer");
                RtmpStreamer.getInstance().stopStreaming(false);
            }
        }
    }
}
