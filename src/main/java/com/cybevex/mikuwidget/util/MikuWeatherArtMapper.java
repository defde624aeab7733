/*
 * Picks a drawable resource ID for the current weather: map returns a character art and
 * mapBackground returns a matching background, and both follow the same decision order. A
 * strong-wind keyword in the text or wind grade wins first. Next, a numeric condition code is
 * matched against fixed ranges. Chinese and English keywords in the lowercased text are tried only
 * when the code is not a number or falls outside every range. Night only changes the choice
 * between the sunny and clear-night images.
 */
package com.cybevex.mikuwidget.util;

import com.cybevex.mikuwidget.R;

import java.util.Locale;

public final class MikuWeatherArtMapper {
    private MikuWeatherArtMapper() { }

    /**
     * All three inputs are null-safe and trimmed, and text and wind grade are lowercased with
     * Locale.ROOT so English keywords match in any case.
     */
    public static int map(String code, String text, String windGrade, boolean isNight) {
        String c = code == null ? "" : code.trim();
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        String w = windGrade == null ? "" : windGrade.trim().toLowerCase(Locale.ROOT);

        // The wind check runs before the code, so a gale keyword overrides any code: code "100"
        // with wind grade "gale" gives the wind art.
        if (containsAny(t, "大风", "强风", "疾风", "烈风", "狂风", "gale", "windstorm")
                || containsAny(w, "强风", "大风", "疾风", "烈风", "狂风", "gale", "storm")) {
            return R.drawable.miku_weather_wind_2d_v1;
        }

        // An empty or non-numeric code throws NumberFormatException, which is swallowed so the
        // keyword checks below still run; a numeric code outside every range here, such as 200,
        // also falls through to them.
        try {
            int n = Integer.parseInt(c);
            if (n == 100 || n == 150) {
                // Code 150 always yields the clear-night art, even by day; only 100 in daytime
                // gives sunny.
                return !isNight && n != 150 ? R.drawable.miku_weather_sunny_2d_v1 : R.drawable.miku_weather_clear_night_2d_v1;
            }
            if ((n >= 101 && n <= 104) || (n >= 151 && n <= 153) || n == 999) {
                return R.drawable.miku_weather_cloudy_2d_v1;
            }
            // This storm subset must stay ahead of the wider 300–318 test below, otherwise codes
            // such as 302 would get the plain rain art.
            if (n == 301 || n == 302 || n == 303 || n == 304
                    || n == 307 || n == 308 || (n >= 310 && n <= 312)
                    || n == 316 || n == 317 || n == 318 || n == 399) {
                return R.drawable.miku_weather_storm_2d_v1;
            }
            // Reached only by the 300–318 codes not listed above, such as 305 or 309.
            if ((n >= 300 && n <= 318) || n == 399) {
                return R.drawable.miku_weather_2d_v1;
            }
            if ((n >= 400 && n <= 410) || n == 499 || n == 901) {
                return R.drawable.miku_weather_snow_2d_v1;
            }
            if ((n >= 500 && n <= 515) || n >= 503 && n <= 508) {
                return R.drawable.miku_weather_fog_2d_v1;
            }
            if (n == 900) {
                return R.drawable.miku_weather_sunny_2d_v1;
            }
        } catch (NumberFormatException ignored) { }

        // Keyword lists overlap, so order decides. A text with both a thunder word and a rain word
        // gives storm, and sleet words are tested before plain rain so they give snow.
        if (containsAny(t, "雷", "大雨", "暴雨", "冰雹", "thunder", "storm", "hail", "heavy rain", "extreme rain")) {
            return R.drawable.miku_weather_storm_2d_v1;
        }
        if (containsAny(t, "雨夹雪", "冻雨", "雨雪", "雪", "寒冷", "sleet", "snow", "cold", "freezing")) {
            return R.drawable.miku_weather_snow_2d_v1;
        }
        if (containsAny(t, "雨", "阵雨", "毛毛雨", "rain", "shower", "drizzle")) {
            return R.drawable.miku_weather_2d_v1;
        }
        if (containsAny(t, "雾", "霾", "沙尘", "扬沙", "浮尘", "mist", "fog", "haze", "dust", "sand")) {
            return R.drawable.miku_weather_fog_2d_v1;
        }
        // The generic wind keyword is checked after fog, so a text naming both fog and wind gives
        // the fog art.
        if (containsAny(t, "风", "wind")) {
            return R.drawable.miku_weather_wind_2d_v1;
        }
        if (containsAny(t, "阴", "多云", "少云", "overcast", "cloud")) {
            return R.drawable.miku_weather_cloudy_2d_v1;
        }
        if (containsAny(t, "晴", "炎热", "热", "clear", "sunny", "hot")) {
            return isNight ? R.drawable.miku_weather_clear_night_2d_v1 : R.drawable.miku_weather_sunny_2d_v1;
        }
        // Empty or unrecognised text ends here with the cloudy art.
        return R.drawable.miku_weather_cloudy_2d_v1;
    }

    /**
     * Takes the same inputs and decision order as map but returns background drawables, so a
     * change to a range or keyword list in one method needs the same change in the other to keep
     * art and background in step.
     */
    public static int mapBackground(String code, String text, String windGrade, boolean isNight) {
        String c = code == null ? "" : code.trim();
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        String w = windGrade == null ? "" : windGrade.trim().toLowerCase(Locale.ROOT);

        if (containsAny(t, "大风", "强风", "疾风", "烈风", "狂风", "gale", "windstorm")
                || containsAny(w, "强风", "大风", "疾风", "烈风", "狂风", "gale", "storm")) {
            return R.drawable.weather_bg_wind;
        }

        try {
            int n = Integer.parseInt(c);
            if (n == 100 || n == 150) {
                return !isNight && n != 150 ? R.drawable.weather_bg_sunny_day : R.drawable.weather_bg_clear_night;
            }
            if ((n >= 101 && n <= 104) || (n >= 151 && n <= 153) || n == 999) {
                return R.drawable.weather_bg_cloudy;
            }
            if (n == 301 || n == 302 || n == 303 || n == 304
                    || n == 307 || n == 308 || (n >= 310 && n <= 312)
                    || n == 316 || n == 317 || n == 318 || n == 399) {
                return R.drawable.weather_bg_storm;
            }
            if ((n >= 300 && n <= 318) || n == 399) {
                return R.drawable.weather_bg_rain;
            }
            if ((n >= 400 && n <= 410) || n == 499 || n == 901) {
                return R.drawable.weather_bg_snow;
            }
            if ((n >= 500 && n <= 515) || n >= 503 && n <= 508) {
                return R.drawable.weather_bg_fog;
            }
            if (n == 900) {
                return R.drawable.weather_bg_sunny_day;
            }
        } catch (NumberFormatException ignored) { }

        if (containsAny(t, "雷", "大雨", "暴雨", "冰雹", "thunder", "storm", "hail", "heavy rain", "extreme rain")) {
            return R.drawable.weather_bg_storm;
        }
        if (containsAny(t, "雨夹雪", "冻雨", "雨雪", "雪", "寒冷", "sleet", "snow", "cold", "freezing")) {
            return R.drawable.weather_bg_snow;
        }
        if (containsAny(t, "雨", "阵雨", "毛毛雨", "rain", "shower", "drizzle")) {
            return R.drawable.weather_bg_rain;
        }
        if (containsAny(t, "雾", "霾", "沙尘", "扬沙", "浮尘", "mist", "fog", "haze", "dust", "sand")) {
            return R.drawable.weather_bg_fog;
        }
        if (containsAny(t, "风", "wind")) {
            return R.drawable.weather_bg_wind;
        }
        if (containsAny(t, "阴", "多云", "少云", "overcast", "cloud")) {
            return R.drawable.weather_bg_cloudy;
        }
        if (containsAny(t, "晴", "炎热", "热", "clear", "sunny", "hot")) {
            return isNight ? R.drawable.weather_bg_clear_night : R.drawable.weather_bg_sunny_day;
        }
        return R.drawable.weather_bg_cloudy;
    }

    /**
     * Returns true on the first key found as a substring. Keys are lowercased here but source is
     * not, so callers must pass already-lowercased text.
     */
    private static boolean containsAny(String source, String... keys) {
        for (String key : keys) {
            if (source.contains(key.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
