/*
 * Stores the widget's weather settings in one private SharedPreferences file: the location mode, a
 * manual city name, and the last resolved location with the time it was saved. The saved-at
 * timestamp key marks whether a location exists. saveLocation, savedLocation, savedLocationAgeMs
 * and clearResolvedLocation all rely on that key being written and removed together with the other
 * location keys.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybevex.mikuwidget.model.WeatherLocation;

/**
 * SharedPreferences 的集中封装。
 */
public final class Prefs {
    public static final String FILE = "miku_widget_settings";

    public static final String MODE_AUTO = "AUTO";
    public static final String MODE_MANUAL = "MANUAL";

    private Prefs() { }

    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /* ==================== 天气定位偏好 ==================== */

    public static String locationMode(Context c) {
        // Defaults to MODE_AUTO when no mode has been stored.
        return sp(c).getString("weather_location_mode", MODE_AUTO);
    }

    public static String manualCity(Context c) {
        // The default applies only when the key is absent, so a stored empty string stays empty.
        return sp(c).getString("weather_manual_city", "北京").trim();
    }

    public static void setManualCity(Context c, String city) {
        sp(c).edit().putString("weather_manual_city", city == null ? "" : city.trim()).apply();
    }

    public static void setLocationMode(Context c, String mode) {
        sp(c).edit().putString("weather_location_mode", mode).apply();
    }

    public static WeatherLocation savedLocation(Context c) {
        SharedPreferences p = sp(c);
        // Presence of the timestamp, not of any field, decides whether a location is returned;
        // null means none has been saved or it was cleared.
        if (!p.contains("weather_location_saved_at")) return null;
        WeatherLocation loc = new WeatherLocation();
        loc.province = p.getString("weather_province", "");
        loc.city = p.getString("weather_city", "");
        loc.district = p.getString("weather_district", "");
        loc.chinaWeatherCode = p.getString("weather_china_code", "");
        // Coordinates are kept as long bits because SharedPreferences has no double type; the
        // round trip is exact, and missing keys read back as 0.0.
        loc.latitude = Double.longBitsToDouble(p.getLong("weather_lat_bits", Double.doubleToLongBits(0)));
        loc.longitude = Double.longBitsToDouble(p.getLong("weather_lon_bits", Double.doubleToLongBits(0)));
        loc.source = p.getString("weather_location_source", "");
        return loc;
    }

    public static long savedLocationAgeMs(Context c) {
        long savedAt = sp(c).getLong("weather_location_saved_at", 0);
        // A missing timestamp reports Long.MAX_VALUE so the location always looks stale; a clock
        // set back before the save gives 0 instead of a negative age.
        return savedAt == 0 ? Long.MAX_VALUE : Math.max(0, System.currentTimeMillis() - savedAt);
    }

    public static void saveLocation(Context c, WeatherLocation loc) {
        if (loc == null) return;
        // Null fields are stored as empty strings, and the timestamp goes into the same edit so a
        // location never appears without its fields.
        sp(c).edit()
                .putString("weather_province", safe(loc.province))
                .putString("weather_city", safe(loc.city))
                .putString("weather_district", safe(loc.district))
                .putString("weather_china_code", safe(loc.chinaWeatherCode))
                .putLong("weather_lat_bits", Double.doubleToRawLongBits(loc.latitude))
                .putLong("weather_lon_bits", Double.doubleToRawLongBits(loc.longitude))
                .putString("weather_location_source", safe(loc.source))
                .putLong("weather_location_saved_at", System.currentTimeMillis())
                .apply();
    }

    public static void clearResolvedLocation(Context c) {
        // Leaves the mode and manual city in place; removing the timestamp makes savedLocation
        // return null.
        sp(c).edit()
                .remove("weather_province")
                .remove("weather_city")
                .remove("weather_district")
                .remove("weather_china_code")
                .remove("weather_lat_bits")
                .remove("weather_lon_bits")
                .remove("weather_location_source")
                .remove("weather_location_saved_at")
                .apply();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
