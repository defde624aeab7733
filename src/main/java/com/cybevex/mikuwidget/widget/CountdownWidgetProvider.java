/*
 * Shows the days remaining until the stored countdown target, whose title and time come from
 * CountdownPrefs. The day count is shown as "reached", "today", or a number with a day unit, and
 * the target date is printed in a Chinese year-month-day pattern. The countdown type's shared
 * visual settings are applied, and tapping opens CountdownSettingsActivity. Every instance reads
 * the same preferences, and updateAll rebuilds each one.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.CountdownSettingsActivity;
import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.util.CountdownPrefs;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CountdownWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        String title = CountdownPrefs.getTitle(context);
        long targetMillis = CountdownPrefs.getTargetMillis(context);
        int days = CountdownPrefs.daysRemaining(targetMillis);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_countdown);
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_COUNTDOWN,
                R.id.img_character, widgetId);
        views.setTextViewText(R.id.tv_countdown_title, title);
        // A negative count means the target has passed and zero means today. The unit view is
        // blanked in both cases so only the word shows.
        if (days < 0) {
            views.setTextViewText(R.id.tv_countdown_days, "已到达");
            views.setTextViewText(R.id.tv_countdown_unit, "");
        } else if (days == 0) {
            views.setTextViewText(R.id.tv_countdown_days, "今天");
            views.setTextViewText(R.id.tv_countdown_unit, "");
        } else {
            views.setTextViewText(R.id.tv_countdown_days, String.valueOf(days));
            views.setTextViewText(R.id.tv_countdown_unit, "天");
        }
        // The pattern prints year, month and day without zero padding, for example month 3 rather
        // than 03.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        views.setTextViewText(R.id.tv_countdown_date, "目标 " + format.format(new Date(targetMillis)));

        Intent settingsIntent = new Intent(context, CountdownSettingsActivity.class);
        // The request code is 67000 plus the widget id, one per instance. The intent carries no
        // widget id, so every instance opens the same settings screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                67000 + widgetId,
                settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, pendingIntent);
        return views;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, CountdownWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }
}
