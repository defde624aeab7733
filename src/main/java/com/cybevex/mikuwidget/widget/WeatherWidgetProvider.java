package com.cybevex.mikuwidget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.cybevex.mikuwidget.api.WeatherRepository;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.util.WidgetRefreshHelper;

/**
 * Weather widget. An update draws at once from the cache, then fetches; the refresh button
 * fetches past the cache. A failed fetch leaves the widget as it is.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH =
            "com.cybevex.mikuwidget.ACTION_REFRESH_WEATHER";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WeatherData data = WidgetRefreshHelper.cachedOrPlaceholder(context);
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId,
                    WidgetRenderer.createRemoteViews(context, data, widgetId));
        }
        fetch(context, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            fetch(context, true);
        }
    }

    /**
     * The network runs off the main thread; goAsync keeps the broadcast alive until it ends.
     */
    private void fetch(Context context, boolean forceRefresh) {
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                WidgetRenderer.renderAll(app, WeatherRepository.fetch(app, forceRefresh));
            } catch (Exception ignored) {
                // 获取失败时组件保留当前内容。
            } finally {
                if (pending != null) pending.finish();
            }
        }).start();
    }
}
