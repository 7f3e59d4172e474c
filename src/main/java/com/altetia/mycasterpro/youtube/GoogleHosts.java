/*
 * Chooses each Google endpoint from one system property at call time, falling back to fixed Google
 * addresses when the property is unset or empty.
 */
package com.altetia.mycasterpro.youtube;

import com.google.api.services.youtube.YouTube;

/**
 * Where the app reaches Google's OAuth and YouTube Data API servers. The one setting is the system
 * property "mycaster.google.base" (for example "http://127.0.0.1:8080/"): when it is set, every
 * YouTube client's root URL, the token URL and the device-code URL lie under it; when it is not,
 * they are Google's own addresses. The tests and the start point it at the local stand-in.
 */
public class GoogleHosts {
    public static final String SETTING = "mycaster.google.base";

    private static String base() {
        // The property is read on every call, so setting or clearing it changes the next URL
        // built; an empty value counts as unset.
        return System.getProperty(SETTING, "");
    }

    public static String rootUrl() {
        return base().isEmpty() ? YouTube.DEFAULT_ROOT_URL : base();
    }

    public static String tokenUrl() {
        return base().isEmpty() ? "https://www.googleapis.com/oauth2/v4/token" : base() + "oauth2/v4/token";
    }

    public static String deviceCodeUrl() {
        return base().isEmpty() ? "https://accounts.google.com/o/oauth2/device/code" : base() + "o/oauth2/device/code";
    }
}
