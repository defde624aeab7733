/*
 * Builds the clock widget's RemoteViews with the clock's appearance settings and a tap that opens
 * the alarms list. onUpdate pushes it to the ids the system names, and updateAll to every placed
 * instance. No time text is set here, so a rebuild changes only the appearance and the tap target.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

/**
 * Clock widget; its time and date are TextClocks that keep time by themselves. Tapping opens the
 * system alarm clock.
 */
public class ClockWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_CLOCK,
                R.id.img_character, widgetId);
        // Request code 60000 + widgetId gives each instance its own PendingIntent, e.g. widget 12
        // uses 60012; the implicit ACTION_SHOW_ALARMS goes to whichever app handles it.
        PendingIntent alarms = PendingIntent.getActivity(context,
                60000 + widgetId,
                new Intent(AlarmClock.ACTION_SHOW_ALARMS),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, alarms);
        return views;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, ClockWidgetProvider.class);
        // Covers every placed clock widget, unlike onUpdate, which gets only the ids the system
        // names.
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }
}
