/*
 * Static helpers for the app: wrappers over PreferenceHelper, date and duration formatting, video
 * bitrate limits read from resources, and parsing of a cached YouTube category list.
 * isPandoraStopExpired checks a stored date through isDateBeforeNow, which parses the same
 * "yyyy/MM/dd HH:mm:ss" default-locale pattern that futureDateString writes. The three bitrate
 * getters work the same way. Each looks up an integer resource by a name built from height and
 * frame rate and, when that gives 0, scales the 2160-height value.
 */
package com.altetia.mycasterpro.util;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    private static String  logTag = "Utils";

    public static boolean isFreeEdition() {

        // An unset key counts as the free edition, because the default is true.
        return PreferenceHelper.getBoolean2("mycaster_free", true);
    }

    public static boolean getPreferenceBooleanValue2(String key, boolean value) {
        return PreferenceHelper.getBoolean2(key, value);
    }

    public static String getPreferenceStringValue2(String key, String value) {
        return PreferenceHelper.getString2(key, value);
    }

    public static boolean savePreferenceBooleanValue2(String key, boolean value) {
        return PreferenceHelper.putBoolean2(key, value);
    }

    /**
     * The picture host is the setting "mycaster.facebook.graph" (Facebook's own by default); the
     * tests and the start point it at the local stand-in.
     */
    public static String facebookPictureUrl (String id) {
        // The id is appended right after the base, so the base needs a trailing slash; id 123
        // yields the base followed by 123/picture?width=500&height=500.
        return System.getProperty("mycaster.facebook.graph", "https://graph.facebook.com/") + id +"/picture?width=500&height=500";

    }

    public static String facebookProfileUrl (String link) {
        // The link is joined with no separator, so it should start with "/".
        return "https://www.facebook.com" + link;

    }
    public static boolean isPandoraStopExpired(String account) {

        // The value is stored as the account, then "--", then a date. An empty value counts as
        // expired, and a stop stored for another account gives false.
        String lastStopDate = PreferenceHelper.getString2("PANDORA_LAST_STOP_DATE", "");
        if (lastStopDate.equals("")) return true;
        String[] lastStop = lastStopDate.split("--");
        if (lastStop[0].equals(account)) {
            if (isDateBeforeNow(lastStop[1])) return true ;
            else return false;

        }
        return false;
    }
    public static String futureDateString(int futureHour) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        Date date = new Date();
        // The offset is futureHour * 60,000 ms, so futureHour counts minutes: 30 adds 1,800,000
        // ms.
        date.setTime(System.currentTimeMillis() + futureHour * 1 * 60 * 1000);
        String futureDateString = format.format(date);

        return futureDateString;
    }

    public static boolean isDateBeforeNow(String futureDateString) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        Date date = new Date();
        date.setTime(System.currentTimeMillis());

        try {
            // A string that does not parse is logged and yields false, the same as a date still in
            // the future or equal to now.
            Date futureDate = format.parse(futureDateString);
            if (futureDate.before(date)) return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String formatDateTime(long timestamp) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        Date date = new Date();
        date.setTime(timestamp);
        String dateString = format.format(date);

        return dateString;
    }

    /**
     * returns the duration with format hh:mm:ss
     *
     * @param duration the duration in millisecond
     * @return string represents time in format hh:mm:ss
     */
    public static String formatDuration(final long duration) {
        // Hours do not wrap at 24: 3,723,000 ms is 1 h, 2 min, 3 s and gives "01:02:03", while
        // 90,000,000 ms gives "25:00:00".
        final long hours = TimeUnit.MILLISECONDS.toHours(duration);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hours));
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static boolean resetInvalidSettings() {

        boolean isReset=false;
        // These three flags are switched off every time and do not affect the return value.
        PreferenceHelper.putBoolean2("DISTURB", false);
        PreferenceHelper.putBoolean2("ADAPTIVE_BITRATE_ENABLED", false);
        PreferenceHelper.putBoolean2("SETTING_RECORD", false);
        // Each read uses the value it would reset to as its default, so an unset key never counts.
        // The result is true only if one of these four numeric values changed.
        if (PreferenceHelper.getInt2("SETTING_AUDIO_BITRATE",0) > 1 ) {
            PreferenceHelper.putInt2("SETTING_AUDIO_BITRATE",0);
            isReset=true;
        }
        if (PreferenceHelper.getInt2("video_resolution_height", 480) >= 1080 ) {
            PreferenceHelper.putInt2("video_resolution_height",480);
            isReset=true;
        }
        if (PreferenceHelper.getInt2("video_quality", 1) >= 2 ) {
            PreferenceHelper.putInt2("video_quality",1);
            isReset=true;
        }

        if (PreferenceHelper.getInt2("SETTING_QUEUE_LENGTH", 2) != 2 ) {
            PreferenceHelper.putInt2("SETTING_QUEUE_LENGTH",2);
            isReset=true;
        }

        return isReset;
    }

    private static int getIntegerResource(Context context, String key) {
        int id, value=0;
        try {
            // getIdentifier returns 0 for an unknown name, and getInteger then throws; every
            // exception is swallowed and 0 is returned.
            id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
            value = context.getResources().getInteger(id);
        }
        catch (Exception e) {

        }
        return value;
    }

    public static int getMaxBitrate(Context context, int res, int fps) {
        int result=0;
        try {
            result = getIntegerResource(context, "max_bit_rate_" + res + "_" + fps);
        }
        catch(Exception e) {
            LogUtils.logError(logTag, Log.getStackTraceString(e));
        }

        LogUtils.logDebug(logTag, "max_bitrate:" + result );

        // The fallback scales the 2160 value by height, multiplying before the integer division: a
        // 2160 value of 40000 with res 720 gives 40000 * 720 / 2160 = 13333. If the 2160 resource
        // is missing too, the result stays 0.
        if (result <= 0) result = getIntegerResource(context, "max_bit_rate_2160_" + fps) * res / 2160;

        return result;
    }

    public static int getMinBitrate(Context context, int res, int fps) {
        int result=0;
        try {
            result = getIntegerResource(context, "min_bit_rate_" + res + "_" + fps);
        }
        catch(Exception e) {
            LogUtils.logError(logTag, Log.getStackTraceString(e));
        }

        LogUtils.logDebug(logTag, "min_bitrate:" + result );

        // Same lookup-then-scale fallback as getMaxBitrate, for the minimum.
        if (result <= 0) result = getIntegerResource(context, "min_bit_rate_2160_" + fps) * res / 2160;

        return result;
    }

    public static int getDefaultBitrate(Context context, int res, int fps) {
        int result=0;
        try {
            result = getIntegerResource(context, "def_bit_rate_" + res + "_" + fps);
        }
        catch(Exception e) {
            LogUtils.logError(logTag, Log.getStackTraceString(e));
        }

        LogUtils.logDebug(logTag, "def_bitrate:" + result );

        // Same fallback again, for the default value.
        if (result <= 0) result = getIntegerResource(context, "def_bit_rate_2160_" + fps) * res / 2160;

        return result;
    }

    public static String videoBitrateKey(int res, int fps) {
        // res 1080 with fps 30 gives VIDEO_BIT_RATE_1080_30.
        return "VIDEO_BIT_RATE_" + res + "_" + fps;
    }

    public static String getBitrateKey(int res, int fps) {
        return videoBitrateKey(res, fps);
    }

    public static int findIndexContaining(int value, String[] strings) {
        for (int i=0; i<strings.length; i++) {
            // This matches on substrings of the decimal value, so 6 matches "60". The first match
            // wins, and no match returns 0, which looks the same as a match at index 0.
            if (strings[i].contains(String.valueOf(value))) return i;
        }
        return 0;

    }

    /**
     * Indexes line up with unitNames, largest unit first; a month is taken as 30 days and a year
     * as 365.
     */
    public static final List<Long> unitMillis = Arrays.asList(TimeUnit.DAYS.toMillis(365),TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1));
    public static final List<String> unitNames = Arrays.asList("year", "month", "day", "hour", "minute", "second");

    public static String[] loadYouTubeCategories(ArrayList<Integer> categoryIDs, String firstOptionString) {

        String categoriesJSON = PreferenceHelper.getString2("YT_CATEGORY_LIST" + UiUtils.getCountryCode(), "");

        String[] categories = null;

        categoryIDs.clear();
        // ID 0 goes in first so categoryIDs stays index-aligned with categories, whose slot 0
        // holds firstOptionString.
        categoryIDs.add(new Integer(0));

        // If nothing is cached for the current country code, the method returns null and
        // categoryIDs holds just the 0.
        if(!categoriesJSON.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(categoriesJSON);
                categories = new String[jsonArray.length()+1];
                categories[0] = firstOptionString;

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonCategory = jsonArray.getJSONObject(i);
                    categories[i+1] = jsonCategory.getString("title");
                    categoryIDs.add(new Integer(jsonCategory.getInt("id")));
                }
            } catch (JSONException e) {
                // On a JSON error the exception is logged. The result is null if the array itself
                // did not parse, or the partly filled array otherwise.
                LogUtils.logError(logTag, Log.getStackTraceString(e));
            }
        }

        return categories;

    }
}
