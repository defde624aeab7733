/*
 * Turns one WeatherData into the weather widget's RemoteViews and pushes it. renderAll is the
 * shared path after a fetch. It looks up every placed WeatherWidgetProvider instance and gives
 * each a view from createRemoteViews, so all instances show the same data.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.WeatherDetailActivity;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.util.MikuWeatherArtMapper;
import com.cybevex.mikuwidget.util.WeatherIconMapper;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

/**
 * Draws the weather widget from one WeatherData: texts, the character art chosen for the
 * condition, a tap that opens the detail screen and the refresh button.
 */
public final class WidgetRenderer {
    private WidgetRenderer() { }

    /**
     * Called from the settings screen and from the provider's fetch thread; with no widget placed
     * the loop does nothing.
     */
    public static void renderAll(Context context, WeatherData data) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, WeatherWidgetProvider.class);
        for (int id : manager.getAppWidgetIds(component)) {
            manager.updateAppWidget(id, createRemoteViews(context, data, id));
        }
    }

    /**
     * data must not be null, because its fields are read directly.
     */
    public static RemoteViews createRemoteViews(Context context, WeatherData data, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
        views.setTextViewText(R.id.tv_city, data.city);
        views.setTextViewText(R.id.tv_temp, data.temperature + "°");
        views.setTextViewText(R.id.tv_condition, data.condition);
        // For example, high 30, low 22 and humidity 65 give "最高 30°  ·  最低 22°  ·  湿度 65%".
        views.setTextViewText(R.id.tv_details, "最高 " + data.tempHigh + "°  ·  最低 " + data.tempLow
                + "°  ·  湿度 " + data.humidity + "%");
        views.setTextViewText(R.id.tv_source, "数据：" + data.source);
        // Day or night comes from the clock at render time, so the same data can draw different
        // art by day and by night. As RulesTest pins down, strong wind in data.wind wins over the
        // code, and the code wins over the text.
        int art = MikuWeatherArtMapper.map(data.conditionCode, data.condition, data.wind,
                WeatherIconMapper.isNightNow());
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_WEATHER, R.id.img_weather,
                WidgetVisualPrefs.load(context, WidgetVisualPrefs.TYPE_WEATHER), art, widgetId);

        // Tap and refresh use separate request codes, 69000 + id and 70000 + id, e.g. 69003 and
        // 70003 for widget 3, so each widget keeps its own PendingIntents.
        PendingIntent detail = PendingIntent.getActivity(context, 69000 + widgetId,
                new Intent(context, WeatherDetailActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, detail);
        // An explicit broadcast to WeatherWidgetProvider, whose onReceive fetches past the cache
        // when it sees this action.
        Intent refreshIntent = new Intent(context, WeatherWidgetProvider.class)
                .setAction(WeatherWidgetProvider.ACTION_REFRESH);
        PendingIntent refresh = PendingIntent.getBroadcast(context, 70000 + widgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_refresh, refresh);
        return views;
    }
}
