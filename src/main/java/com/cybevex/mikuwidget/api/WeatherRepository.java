/*
 * Returns weather for the resolved location, serving a cached result younger than thirty minutes
 * unless a refresh is forced. Otherwise it tries the primary provider, then the backup. The
 * multi-day forecast is attached to whichever succeeds, and the location and data are saved. When
 * both fail, it falls back to any cached data regardless of age.
 */
package com.cybevex.mikuwidget.api;

import android.content.Context;

import com.cybevex.mikuwidget.location.WeatherLocationResolver;
import com.cybevex.mikuwidget.model.DailyForecast;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.Prefs;
import com.cybevex.mikuwidget.util.WeatherCache;

import java.util.List;

/**
 * 天气仓库：统一处理定位、缓存和多源兜底。
 *
 * 主源：中国天气（weather.com.cn）。
 * 备用：腾讯天气。
 * 多日预报：Open-Meteo。
 */
public final class WeatherRepository {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long WEATHER_CACHE_MS = 30L * 60L * 1000L;

    private WeatherRepository() { }

    public static WeatherData fetch(Context c, boolean forceRefresh) throws Exception {
        // A fresh cache that fails to load falls through to a network fetch.
        if (!forceRefresh && WeatherCache.ageMs(c) < WEATHER_CACHE_MS) {
            WeatherData cached = WeatherCache.load(c);
            if (cached != null) return cached;
        }

        WeatherLocation loc = WeatherLocationResolver.resolveForWeather(c);

        try {
            WeatherData d = ChinaWeatherProvider.fetch(loc);
            attachForecast(d, loc);
            // The location is saved only after a success, by which point the primary provider may
            // have written a resolved city code onto it. An exception while saving also sends
            // control to the backup path.
            Prefs.saveLocation(c, loc);
            WeatherCache.save(c, d);
            return d;
        } catch (Exception chinaError) {
            try {
                WeatherData d = TencentWeatherProvider.fetch(loc);
                attachForecast(d, loc);
                Prefs.saveLocation(c, loc);
                WeatherCache.save(c, d);
                return d;
            } catch (Exception tencentError) {
                WeatherData cached = WeatherCache.load(c);
                if (cached != null) return cached;
                // Both failure messages are joined so the caller sees why each source failed.
                String chinaMsg = chinaError.getMessage() == null ? "中国天气失败" : chinaError.getMessage();
                String tencentMsg = tencentError.getMessage() == null ? "腾讯天气失败" : tencentError.getMessage();
                throw new Exception(chinaMsg + "；备用源：" + tencentMsg);
            }
        }
    }

    /** 多日预报是另一个数据源，单独拉取。 */
    private static void attachForecast(WeatherData d, WeatherLocation loc) {
        try {
            d.forecast = OpenMeteoForecastProvider.fetch(loc);
        } catch (Exception ignored) {
            // 多日预报失败不影响主天气展示
        }
    }

    /** 仅为多日预报刷新并返回列表。 */
    public static List<DailyForecast> fetchForecastOnly(Context c) throws Exception {
        // Bypasses the cache; any resolve or fetch failure propagates to the caller.
        WeatherLocation loc = WeatherLocationResolver.resolveForWeather(c);
        return OpenMeteoForecastProvider.fetch(loc);
    }
}
