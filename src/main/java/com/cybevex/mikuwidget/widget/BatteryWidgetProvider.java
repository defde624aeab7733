/*
 * Builds the battery widget from the sticky battery-status broadcast. It reads level, scale,
 * status and plug state, then derives a percentage, a charging flag and a one-line status message.
 * It fills the layout with these and applies the shared battery visual settings. Tapping the
 * overlay sends ACTION_REFRESH back to this provider, whose onReceive rebuilds every instance
 * through updateAll.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

public class BatteryWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_REFRESH =
            "com.cybevex.mikuwidget.ACTION_REFRESH_BATTERY";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget broadcasts routed to onUpdate and the
        // other callbacks.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            updateAll(context);
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything. If none is available, the defaults below give 0 percent, unknown
        // status and not plugged.
        Intent batteryIntent = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = 0;
        int scale = 100;
        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        boolean plugged = false;
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            status = batteryIntent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }

        // The percentage is an integer clamped to 0..100; for example, level 37 of scale 50 gives
        // 3700 / 50 = 74. A non-positive scale yields 0 instead of dividing by zero.
        int percent = scale <= 0 ? 0 : Math.max(0, Math.min(100, level * 100 / scale));
        // Being plugged in counts as charging even when the reported status is neither charging
        // nor full.
        boolean charging = plugged
                || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        String subtitle;
        // The checks run in priority order: full (by status or at 100 percent) beats charging. The
        // low-battery message at 20 percent or less appears only when not charging.
        if (status == BatteryManager.BATTERY_STATUS_FULL || percent >= 100) {
            subtitle = "电量已满 · 点击刷新";
        } else if (charging) {
            subtitle = "正在充电 · 点击刷新";
        } else if (percent <= 20) {
            subtitle = "电量偏低 · 记得充电";
        } else {
            subtitle = "状态良好 · 点击刷新";
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_battery);
        views.setTextViewText(R.id.tv_battery_percent, percent + "%");
        views.setTextViewText(R.id.tv_battery_symbol, charging ? "⚡" : "♪");
        views.setTextViewText(R.id.tv_battery_status, subtitle);
        views.setProgressBar(R.id.progress_battery, 100, percent, false);
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_BATTERY,
                R.id.img_character, widgetId);

        Intent refreshIntent = new Intent(context, BatteryWidgetProvider.class)
                .setAction(ACTION_REFRESH);
        // Offsetting the request code by the widget id gives each instance its own PendingIntent,
        // because the refresh intents themselves are identical.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                61000 + widgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, refreshPendingIntent);
        return views;
    }

    /**
     * Rebuilds every placed battery widget from a fresh reading; the refresh tap reaches it
     * through onReceive.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, BatteryWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }
}
