/*
 * Renders the calendar widget. createRemoteViews fills the day texts from the current clock and
 * wires the tap. onUpdate pushes its result to the ids the system passes, and updateAll to every
 * placed instance. The texts are fixed when built, so they move to a new day only when one of
 * these runs again.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar widget showing today's day, month and weekday in Chinese; tapping opens the calendar
 * app.
 */
public class CalendarWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);
        // The calendar type's appearance settings are applied to the character image before the
        // texts are set.
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_CALENDAR,
                R.id.img_character, widgetId);
        // One Date serves all three formats, so they cannot straddle midnight between calls.
        Date today = new Date();
        // Pattern "d" has no leading zero, so the 5th shows "5"; the month pattern gives the year,
        // 年, the unpadded month and 月; "EEEE" with Locale.CHINA gives the full weekday name.
        views.setTextViewText(R.id.tv_calendar_day, new SimpleDateFormat("d", Locale.CHINA).format(today));
        views.setTextViewText(R.id.tv_calendar_month, new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(today));
        views.setTextViewText(R.id.tv_calendar_week, new SimpleDateFormat("EEEE", Locale.CHINA).format(today));

        // Selector intent resolves to whichever app handles the calendar category.
        Intent openCalendar = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
        // Request code 66000 + widgetId keeps one PendingIntent per widget, e.g. 66007 for widget
        // 7; FLAG_UPDATE_CURRENT lets a rebuild refresh the existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                66000 + widgetId,
                openCalendar,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, pendingIntent);
        return views;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, CalendarWidgetProvider.class);
        // When no calendar widget is placed the loop does nothing.
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }
}
