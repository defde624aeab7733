/*
 * Supplies weather data for widget rendering and refreshes every widget type in one call.
 * cachedOrPlaceholder returns the cached weather or a filled placeholder, so renderers always
 * receive a non-null object. refreshAll renders the weather-based widgets first through
 * WidgetRenderer, then asks each widget provider in turn to update all of its instances.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;
import com.cybevex.mikuwidget.widget.CalendarWidgetProvider;
import com.cybevex.mikuwidget.widget.ClockWidgetProvider;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;
import com.cybevex.mikuwidget.widget.MikuCardWidgetProvider;
import com.cybevex.mikuwidget.widget.MusicWidgetProvider;
import com.cybevex.mikuwidget.widget.WidgetRenderer;

public final class WidgetRefreshHelper {
    private WidgetRefreshHelper() { }

    public static WeatherData cachedOrPlaceholder(Context context) {
        // A null result, such as before any weather has been stored, triggers the placeholder path
        // below.
        WeatherData data = WeatherCache.load(context);
        if (data == null) {
            data = new WeatherData();
            data.city = "Miku Widget";
            data.temperature = "--";
            data.condition = "天气准备中";
            data.source = "等待下一次天气刷新";
        }
        return data;
    }

    public static void refreshAll(Context context) {
        WeatherData data = cachedOrPlaceholder(context);
        // Every refresh uses cached data only, with no new weather fetch.
        WidgetRenderer.renderAll(context, data);
        ClockWidgetProvider.updateAll(context);
        BatteryWidgetProvider.updateAll(context);
        MusicWidgetProvider.updateAll(context);
        CalendarWidgetProvider.updateAll(context);
        CountdownWidgetProvider.updateAll(context);
        MikuCardWidgetProvider.updateAll(context);
    }
}
