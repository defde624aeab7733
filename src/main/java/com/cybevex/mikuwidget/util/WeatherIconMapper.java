/*
 * Picks a built-in drawable for a weather report. map first tries the condition code as an integer
 * against fixed code groups, then matches keywords in the lowercased condition text, then
 * strong-wind terms in the wind text, and returns the unknown icon when nothing matches.
 * isNightNow supplies the day/night flag from the device's local hour; that flag only changes the
 * cloudy and clear icons.
 */
package com.cybevex.mikuwidget.util;

import com.cybevex.mikuwidget.R;

import java.util.Calendar;
import java.util.Locale;

/** condition / conditionCode 映射到内置天气图标。 */
public final class WeatherIconMapper {
    private WeatherIconMapper() {}

    /**
     * Night runs from 18:00 to 05:59 local time: hour 5 gives true, hour 6 false, hour 18 true.
     */
    public static boolean isNightNow() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h < 6 || h >= 18;
    }

    public static int map(String conditionCode, String condition, String wind, boolean isNight) {
        // Null inputs become empty strings so the trim and contains calls below never throw.
        String code = conditionCode == null ? "" : conditionCode.trim();
        String text = condition == null ? "" : condition.trim().toLowerCase(Locale.ROOT);
        String windLower = wind == null ? "" : wind.trim().toLowerCase(Locale.ROOT);

        // An empty or non-numeric code makes parseInt throw, which is caught and falls through to
        // text matching; a numeric code outside every group below falls through the same way.
        try {
            int c = Integer.parseInt(code);
            if (c == 100) return R.drawable.weather_clear_day;
            // Code 150 is always the night icon and 100 always the day icon, whatever isNight
            // says.
            if (c == 150) return R.drawable.weather_clear_night;
            if (c == 101 || c == 102 || c == 103)
                return isNight ? R.drawable.weather_partly_cloudy_night : R.drawable.weather_partly_cloudy_day;
            if (c == 151 || c == 152 || c == 153) return R.drawable.weather_partly_cloudy_night;
            if (c == 104) return R.drawable.weather_overcast;
            if (c == 900) return R.drawable.weather_hot;
            if (c == 901) return R.drawable.weather_cold;
            // 999 returns the unknown icon directly, so the condition text is never consulted for
            // it.
            if (c == 999) return R.drawable.weather_unknown;

            // 雷暴
            if (c == 302 || c == 303 || c == 304) return R.drawable.weather_thunderstorm;

            // 小雨
            if (c == 300 || c == 305 || c == 309 || c == 314) return R.drawable.weather_light_rain;

            // 中雨
            if (c == 306 || c == 315) return R.drawable.weather_moderate_rain;

            // 大雨/强阵雨
            if (c == 301 || c == 307 || c == 316) return R.drawable.weather_heavy_rain;

            // 暴雨
            if (c == 308 || c == 310 || c == 311 || c == 312
                    || c == 317 || c == 318 || c == 399)
                return R.drawable.weather_storm_rain;

            // 雨夹雪
            if (c == 313 || c == 404 || c == 405 || c == 406)
                return R.drawable.weather_sleet;

            // 雪
            if ((c >= 400 && c <= 410) || c == 499) return R.drawable.weather_snow;

            // 雾霾
            if (c == 500 || c == 501 || c == 509 || c == 510 || c == 514 || c == 515)
                return R.drawable.weather_fog;
            if (c == 502 || c == 511 || c == 512 || c == 513)
                return R.drawable.weather_haze;
            if (c == 503 || c == 504 || c == 507 || c == 508)
                return R.drawable.weather_dust_sand;
        } catch (Exception ignored) {}

        // Text checks run from most specific to least, so "雷阵雨" hits thunderstorm before the "阵雨"
        // light-rain key, and "雨夹雪" hits sleet before the "雪" snow key.
        if (containsAny(text, "冰雹", "hail", "雷阵雨", "雷暴", "thunder"))
            return R.drawable.weather_thunderstorm;
        if (containsAny(text, "冻雨", "雨夹雪", "雨雪", "sleet", "freezing rain", "mixed"))
            return R.drawable.weather_sleet;
        if (containsAny(text, "暴雪", "大雪", "中雪", "小雪", "阵雪", "雪", "snow"))
            return R.drawable.weather_snow;
        // Checked before the generic rain keys, so "rainstorm" gives storm rain rather than
        // matching "rain" at the light-rain check.
        if (containsAny(text, "特大暴雨", "大暴雨", "暴雨", "极端降雨", "rainstorm", "extreme rain"))
            return R.drawable.weather_storm_rain;
        if (containsAny(text, "大雨", "强阵雨", "heavy rain"))
            return R.drawable.weather_heavy_rain;
        if (containsAny(text, "中雨", "moderate rain"))
            return R.drawable.weather_moderate_rain;
        if (containsAny(text, "小雨", "阵雨", "毛毛雨", "细雨", "light rain", "shower", "drizzle", "rain"))
            return R.drawable.weather_light_rain;
        if (containsAny(text, "沙尘", "扬沙", "浮尘", "dust", "sand"))
            return R.drawable.weather_dust_sand;
        // Haze is tested before fog, so "雾霾", which holds both characters, maps to haze.
        if (containsAny(text, "霾", "haze")) return R.drawable.weather_haze;
        if (containsAny(text, "雾", "mist", "fog")) return R.drawable.weather_fog;
        if (containsAny(text, "热", "炎热", "hot")) return R.drawable.weather_hot;
        if (containsAny(text, "寒冷", "冷", "cold")) return R.drawable.weather_cold;
        // Cloud is tested before clear, so "晴间多云", which contains both "晴" and "多云", gets the
        // partly cloudy icon.
        if (containsAny(text, "阴", "overcast")) return R.drawable.weather_overcast;
        if (containsAny(text, "多云", "少云", "晴间多云", "cloud")) {
            return isNight ? R.drawable.weather_partly_cloudy_night : R.drawable.weather_partly_cloudy_day;
        }
        if (containsAny(text, "晴", "clear", "sunny")) {
            return isNight ? R.drawable.weather_clear_night : R.drawable.weather_clear_day;
        }
        // The wind text is only looked at here, as a last resort; a wind value containing "storm"
        // also gives the wind icon.
        if (containsAny(text, "风", "wind") || containsAny(windLower, "强风", "大风", "疾风", "烈风", "storm")) {
            return R.drawable.weather_wind;
        }
        return R.drawable.weather_unknown;
    }

    /**
     * Keys are lowercased with Locale.ROOT to match the already lowercased text; Chinese keys are
     * unchanged by this. An empty text matches no key because every key is non-empty.
     */
    private static boolean containsAny(String text, String... keys) {
        for (String k : keys) {
            if (text.contains(k.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
