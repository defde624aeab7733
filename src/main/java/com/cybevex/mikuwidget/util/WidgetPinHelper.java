/*
 * Asks the launcher to pin a widget and shows manual instructions when that is not possible. On
 * API 26 and later with pinning supported, it passes a broadcast PendingIntent to
 * WidgetPinnedReceiver carrying the widget name. The toast appears whenever the request is
 * unsupported, the API is older, or requestPinAppWidget returns false.
 */
package com.cybevex.mikuwidget.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.cybevex.mikuwidget.widget.WidgetPinnedReceiver;

public final class WidgetPinHelper {
    private WidgetPinHelper() { }

    public static void request(Activity activity, Class<?> widgetClass, int requestCode, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager manager = activity.getSystemService(AppWidgetManager.class);
            ComponentName component = new ComponentName(activity, widgetClass);
            if (manager != null && manager.isRequestPinAppWidgetSupported()) {
                Intent success = new Intent(activity, WidgetPinnedReceiver.class)
                        .putExtra("widget_name", name);
                // requestCode keeps each widget's PendingIntent distinct, so FLAG_UPDATE_CURRENT
                // does not overwrite another widget's name extra. FLAG_IMMUTABLE is required for
                // PendingIntents on API 31 and later.
                PendingIntent callback = PendingIntent.getBroadcast(activity, requestCode, success,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (manager.requestPinAppWidget(component, null, callback)) return;
            }
        }
        Toast.makeText(activity, "请在桌面空白处长按 → 小组件 → Miku Widget → " + name,
                Toast.LENGTH_LONG).show();
    }
}
