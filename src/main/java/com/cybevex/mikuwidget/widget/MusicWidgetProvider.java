/*
 * A media-control widget with previous, play/pause and next buttons, plus a background tap that
 * opens the device's music app. Each button sends a broadcast with its own action back to this
 * provider. onReceive maps that action to a media key code, and dispatch sends a key press through
 * AudioManager, so the player currently receiving media keys reacts. Building the views applies
 * only the shared music visual settings and click targets; no text is set here.
 */
package com.cybevex.mikuwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;

public class MusicWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_PREVIOUS =
            "com.cybevex.mikuwidget.ACTION_MUSIC_PREVIOUS";
    private static final String ACTION_PLAY_PAUSE =
            "com.cybevex.mikuwidget.ACTION_MUSIC_PLAY_PAUSE";
    private static final String ACTION_NEXT =
            "com.cybevex.mikuwidget.ACTION_MUSIC_NEXT";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, createRemoteViews(context, widgetId));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Any other action, including the standard widget broadcasts already handled by super,
        // falls through without dispatching a key.
        if (ACTION_PREVIOUS.equals(action)) {
            dispatch(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (ACTION_PLAY_PAUSE.equals(action)) {
            dispatch(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (ACTION_NEXT.equals(action)) {
            dispatch(context, KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    public static RemoteViews createRemoteViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        WidgetVisualPrefs.apply(context, views, WidgetVisualPrefs.TYPE_MUSIC,
                R.id.img_character, widgetId);

        // Separate bases 62000, 63000 and 64000 plus the widget id give each button of each
        // instance its own PendingIntent.
        views.setOnClickPendingIntent(R.id.btn_music_previous,
                mediaAction(context, ACTION_PREVIOUS, 62000 + widgetId));
        views.setOnClickPendingIntent(R.id.btn_music_play_pause,
                mediaAction(context, ACTION_PLAY_PAUSE, 63000 + widgetId));
        views.setOnClickPendingIntent(R.id.btn_music_next,
                mediaAction(context, ACTION_NEXT, 64000 + widgetId));

        // This selector intent resolves to the app registered for the music category. The 65000
        // base keeps its PendingIntent apart from the button intents.
        Intent openMusic = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context,
                65000 + widgetId,
                openMusic,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_click_overlay, openPendingIntent);
        return views;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, MusicWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            manager.updateAppWidget(id, createRemoteViews(context, id));
        }
    }

    /**
     * The intent is explicit to this provider, so only this onReceive handles the action.
     */
    private static PendingIntent mediaAction(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, MusicWidgetProvider.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends a down event and then an up event so the key counts as one full press. If no audio
     * service is returned, nothing is sent.
     */
    private static void dispatch(Context context, int keyCode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
