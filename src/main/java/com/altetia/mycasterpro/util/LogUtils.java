/*
 * Logging entry points with empty bodies, so every call discards its tag and message.
 */
package com.altetia.mycasterpro.util;

public class LogUtils {
    public static void logError(String Tag, String message) {
    }

    public static void logDebug(String Tag, String message) {
    }

    public static void logWarning(String Tag, String message) {
    }

}
