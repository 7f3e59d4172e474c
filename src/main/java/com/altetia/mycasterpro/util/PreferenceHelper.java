/*
 * Reads and writes one private SharedPreferences file for the whole app, reached through the
 * application singleton. Each put opens a fresh editor and commits synchronously, returning
 * whether the write reached storage. Each get returns the supplied default when the key is absent.
 */
package com.altetia.mycasterpro.util;

import android.content.SharedPreferences;

import com.altetia.mycaster.free.AppApplication;

public class PreferenceHelper {

    private static SharedPreferences getPreferences() {
        // The file name, trailing space included, must match the one in getEditor exactly, or
        // reads and writes would use different files. Mode 0 is Context.MODE_PRIVATE.
        return AppApplication.getInstance().getSharedPreferences("myCaster2017 ", 0);
    }

    public static SharedPreferences.Editor getEditor() {
        return AppApplication.getInstance().getSharedPreferences("myCaster2017 ", 0).edit();
    }

    public static boolean putString2(String key, String value) {
        return getEditor().putString(key, value).commit();
    }

    public static String getString2(String key, String value) {
        return getPreferences().getString(key, value);
    }

    public static boolean putInt2(String key, int value) {
        return getEditor().putInt(key, value).commit();
    }

    public static int getInt2(String key, int value) {
        // As with any SharedPreferences getter, a key stored under another type throws
        // ClassCastException instead of returning the default.
        return getPreferences().getInt(key, value);
    }

    public static boolean putLong2(String key, long value) {
        return getEditor().putLong(key, value).commit();
    }

    public static long getLong2(String key, long value) {
        return getPreferences().getLong(key, value);
    }

    public static boolean putBoolean2(String key, boolean value) {
        return getEditor().putBoolean(key, value).commit();
    }

    public static boolean getBoolean2(String key, boolean value) {

        return getPreferences().getBoolean(key, value);
    }

    // The names most callers use: the same store as the *2 methods above.
    public static boolean putString(String key, String value) {
        return putString2(key, value);
    }

    public static String getString(String key, String value) {
        return getString2(key, value);
    }

    public static boolean putInt(String key, int value) {
        return putInt2(key, value);
    }

    public static int getInt(String key, int value) {
        return getInt2(key, value);
    }

    public static boolean putLong(String key, long value) {
        return putLong2(key, value);
    }

    public static long getLong(String key, long value) {
        return getLong2(key, value);
    }

    public static boolean putBoolean(String key, boolean value) {
        return putBoolean2(key, value);
    }

    public static boolean getBoolean(String key, boolean value) {
        return getBoolean2(key, value);
    }

}
