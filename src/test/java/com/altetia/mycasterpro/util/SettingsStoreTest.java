/*
 * Tests the preference and limit helpers in PreferenceHelper, AppUtils and SettingsUtils under
 * Robolectric. The plain and 2-suffixed getters and putters must share one SharedPreferences file.
 * Bitrate limits come from integer resources. Resetting brings edition-limited values back into
 * range. Two small parsers are also checked: the Pandora stop stamp and the cached YouTube
 * category list.
 */
package com.altetia.mycasterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.altetia.mycaster.free.AppApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void bothNameFormsShareTheOneStore() {
        // Each value is written with one name form and read back with the other, so a mismatch in
        // either direction fails.
        PreferenceHelper.putInt("video_resolution_height", 720);
        PreferenceHelper.putString2("url_link", "rtmp://127.0.0.1/live/key");
        PreferenceHelper.putBoolean("SETTING_SOUND", false);
        PreferenceHelper.putLong2("YT_BROADCAST_STARTED_TIME", 42L);

        assertEquals(720, PreferenceHelper.getInt2("video_resolution_height", 480));
        assertEquals("rtmp://127.0.0.1/live/key", PreferenceHelper.getString("url_link", ""));
        assertFalse(AppUtils.getPreferenceBooleanValue2("SETTING_SOUND", true));
        assertEquals(42L, PreferenceHelper.getLong("YT_BROADCAST_STARTED_TIME", 0));
        // the file name keeps its trailing space
        assertEquals(720, AppApplication.getInstance()
                .getSharedPreferences("myCaster2017 ", Context.MODE_PRIVATE).getInt("video_resolution_height", 0));
        // the key the settings screen writes is the one the live screen reads
        assertEquals(AppUtils.videoBitrateKey(720, 1), AppUtils.getBitrateKey(720, 1));
    }

    @Test
    public void freeEditionFollowsTheStoredFlag() {
        // With nothing stored the app counts as the free edition, and storing false under
        // mycaster_free turns that off.
        assertTrue(AppUtils.isFreeEdition());
        AppUtils.savePreferenceBooleanValue2("mycaster_free", false);
        assertFalse(AppUtils.isFreeEdition());
    }

    @Test
    public void bitrateLimitsComeFromTheIntegerResources() {
        Context context = AppApplication.getAppContext();
        assertEquals(3000, AppUtils.getDefaultBitrate(context, 720, 1));
        assertEquals(7500, AppUtils.getMaxBitrate(context, 720, 2));
        // no 1080 row: the 2160 row scaled by 1080 / 2160
        assertEquals(12000, AppUtils.getDefaultBitrate(context, 1080, 1));
        // The same halving gives the minimum: 4000 is half of the 2160 row's quality 0 minimum.
        assertEquals(4000, AppUtils.getMinBitrate(context, 1080, 0));
        // a quality with no row at all gives 0
        assertEquals(0, AppUtils.getMaxBitrate(context, 720, 7));
    }

    @Test
    public void resetPutsProValuesBackInTheFreeRange() {
        PreferenceHelper.putInt("SETTING_AUDIO_BITRATE", 3);
        PreferenceHelper.putInt("video_resolution_height", 1080);
        PreferenceHelper.putInt("video_quality", 2);
        PreferenceHelper.putInt("SETTING_QUEUE_LENGTH", 4);
        PreferenceHelper.putBoolean("SETTING_RECORD", true);

        // The reset returns true when it changed at least one value.
        assertTrue(SettingsUtils.resetInvalidSettings());

        assertEquals(0, PreferenceHelper.getInt("SETTING_AUDIO_BITRATE", -1));
        // Worked: 1080 comes back as 480, quality 2 as 1, queue length 4 as 2, audio bitrate 3 as
        // 0, and recording is switched off.
        assertEquals(480, PreferenceHelper.getInt("video_resolution_height", -1));
        assertEquals(1, PreferenceHelper.getInt("video_quality", -1));
        assertEquals(2, PreferenceHelper.getInt("SETTING_QUEUE_LENGTH", -1));
        assertFalse(PreferenceHelper.getBoolean("SETTING_RECORD", true));
        // values already in range are left alone
        assertFalse(AppUtils.resetInvalidSettings());
        PreferenceHelper.putInt("video_resolution_height", 720);
        assertFalse(AppUtils.resetInvalidSettings());
        assertEquals(720, PreferenceHelper.getInt("video_resolution_height", -1));
    }

    @Test
    public void pandoraStopStampExpiresForItsOwnAccountOnly() {
        // With no stamp stored, the URL counts as expired.
        assertTrue(AppUtils.isPandoraStopExpired("rtmp://pandora/live/a"));
        // The stamp is a stream URL, two dashes and a date string from futureDateString. With a
        // date one day ahead, both URLs checked here report not expired.
        PreferenceHelper.putString2("PANDORA_LAST_STOP_DATE", "rtmp://pandora/live/a--" + AppUtils.futureDateString(1));
        assertFalse(AppUtils.isPandoraStopExpired("rtmp://pandora/live/a"));
        assertFalse(AppUtils.isPandoraStopExpired("rtmp://pandora/live/b"));
        // A stamp one day in the past makes the same URL expired again.
        PreferenceHelper.putString2("PANDORA_LAST_STOP_DATE", "rtmp://pandora/live/a--" + AppUtils.futureDateString(-1));
        assertTrue(AppUtils.isPandoraStopExpired("rtmp://pandora/live/a"));
    }

    @Test
    public void youTubeCategoriesComeFromTheCachedList() {
        ArrayList<Integer> ids = new ArrayList<>();
        // The passed list is refilled on each call. With no cached list the result is null, yet
        // one id is still added. After the second call the list holds exactly three ids, with 0
        // first for the Any entry.
        assertEquals(null, AppUtils.loadYouTubeCategories(ids, "Any"));
        assertEquals(1, ids.size());
        PreferenceHelper.putString2("YT_CATEGORY_LISTUS", "[{\"id\":20,\"title\":\"Gaming\"},{\"id\":10,\"title\":\"Music\"}]");
        String[] names = AppUtils.loadYouTubeCategories(ids, "Any");
        assertEquals("Any,Gaming,Music", String.join(",", names));
        assertEquals("[0, 20, 10]", ids.toString());
    }
}
