/*
 * Keeps a single WeatherData snapshot in a private SharedPreferences file and reads it back,
 * stamping each save with the current time so callers can judge how fresh it is. save writes every
 * field plus that timestamp, load returns null until a save has happened, and ageMs reports
 * milliseconds since the last save.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybevex.mikuwidget.model.WeatherData;

/** SharedPreferences 天气缓存。 */
public final class WeatherCache {
    private static final String FILE = "miku_weather_cache";

    private WeatherCache() {}

    public static void save(Context context, WeatherData data) {
        // apply() commits to disk asynchronously, but the in-memory preferences update at once, so
        // a load right after save in the same process sees the new values.
        SharedPreferences.Editor e = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        e.putString("city", data.city);
        e.putString("condition", data.condition);
        e.putString("conditionCode", data.conditionCode);
        e.putString("temperature", data.temperature);
        e.putString("tempHigh", data.tempHigh);
        e.putString("tempLow", data.tempLow);
        e.putString("humidity", data.humidity);
        e.putString("wind", data.wind);
        e.putString("source", data.source);
        e.putString("updateTime", data.updateTime);
        // savedAt is the marker both load and ageMs depend on; without it the cache counts as
        // empty even if other keys exist.
        e.putLong("savedAt", System.currentTimeMillis());
        e.apply();
    }

    public static WeatherData load(Context context) {
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Whether a snapshot exists is decided by savedAt alone, not by any data key.
        if (!p.contains("savedAt")) return null;
        WeatherData d = new WeatherData();
        d.city = p.getString("city", "");
        d.condition = p.getString("condition", "");
        d.conditionCode = p.getString("conditionCode", "");
        // Numeric readings fall back to the "--" placeholder, while text fields fall back to an
        // empty string.
        d.temperature = p.getString("temperature", "--");
        d.tempHigh = p.getString("tempHigh", "--");
        d.tempLow = p.getString("tempLow", "--");
        d.humidity = p.getString("humidity", "--");
        d.wind = p.getString("wind", "");
        d.source = p.getString("source", "");
        d.updateTime = p.getString("updateTime", "");
        d.fromCache = true;
        return d;
    }

    public static long ageMs(Context context) {
        SharedPreferences p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        long savedAt = p.getLong("savedAt", 0);
        // With no save recorded, Long.MAX_VALUE is returned so any maximum-age comparison treats
        // the cache as stale.
        return savedAt == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - savedAt;
    }
}
