/*
 * Shows one of QUOTE_COUNT rotating messages, with a character drawable picked by the same index.
 * The index lives in one private preference shared by all card instances. A tap broadcasts
 * ACTION_NEXT; onReceive advances and stores the index, then redraws every instance, so all cards
 * move together. TodaySteps.request is called on each update and each tap before the views are
 * built.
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
import com.cybevex.mikuwidget.util.MikuCardMessages;
import com.cybevex.mikuwidget.util.TodaySteps;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

public class MikuCardWidgetProvider extends AppWidgetProvider {
    /**
     * This is the length of the rotation; the stored index is always read modulo this value.
     */
    public static final int QUOTE_COUNT = 24;

    private static final String ACTION_NEXT =
            "com.cybevex.mikuwidget.ACTION_NEXT_MIKU_MESSAGE";
    private static final String PREFS = "miku_card";
    private static final String KEY_INDEX = "quote_index";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        TodaySteps.request(context);
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_NEXT.equals(intent.getAction())) {
            TodaySteps.request(context);
            // The index wraps around, so index 23 becomes 0.
            int next = (currentIndex(context) + 1) % QUOTE_COUNT;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_INDEX, next)
                    .apply();
            updateAll(context);
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_miku_card);
        int quoteIndex = currentIndex(context);
        String quote = MikuCardMessages.message(context, quoteIndex);
        // The card passes its own character drawable, chosen by quote index, instead of the type
        // default the other widgets use. That is why it loads its visual settings explicitly for
        // the longer apply overload.
        int character = MikuCardMessages.characterDrawable(quoteIndex);
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_CARD,
                R.id.img_character, WidgetVisualPrefs.load(context, WidgetVisualPrefs.TYPE_CARD), character, widgetId);
        views.setTextViewText(R.id.tv_miku_quote, quote);
        Intent nextIntent = new Intent(context, MikuCardWidgetProvider.class)
                .setAction(ACTION_NEXT);
        // The request code is 68000 plus the widget id. Every instance sends the same action, so a
        // tap on any card advances the shared index once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                68000 + widgetId,
                nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, pendingIntent);
        return views;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, MikuCardWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }

    /**
     * floorMod keeps the result in 0..23 even for stored values out of range or negative; for
     * example, 30 gives 6 and -1 gives 23.
     */
    public static int currentIndex(Context context) {
        int raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_INDEX, 0);
        return Math.floorMod(raw, QUOTE_COUNT);
    }
}
