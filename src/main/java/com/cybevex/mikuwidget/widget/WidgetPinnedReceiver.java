package com.cybevex.mikuwidget.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * WidgetPinHelper's success callback: the launcher sends it once the widget is on the home
 * screen.
 */
public class WidgetPinnedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "已添加到桌面：" + intent.getStringExtra("widget_name"),
                Toast.LENGTH_SHORT).show();
    }
}
