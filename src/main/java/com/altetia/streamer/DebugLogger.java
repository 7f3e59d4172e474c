/*
 * Static pass-throughs that send a tag and message to android.util.Log at four levels. They add no
 * state or filtering of their own.
 */
package com.altetia.streamer;

import android.util.Log;

/**
 * The streamer's log, through android.util.Log.
 */
public class DebugLogger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
