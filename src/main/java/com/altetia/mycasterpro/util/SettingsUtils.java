/*
 * Forwards the settings reset to AppUtils and returns its boolean unchanged, adding no logic.
 */
package com.altetia.mycasterpro.util;

public class SettingsUtils {

    /**
     * Puts paid-only settings back in the free range; see AppUtils.resetInvalidSettings.
     */
    public static boolean resetInvalidSettings() {
        return AppUtils.resetInvalidSettings();
    }
}
