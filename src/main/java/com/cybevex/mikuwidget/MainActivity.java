/*
 * Home screen of the app. On start it asks for activity-recognition permission on Android 10 and
 * later, then calls TodaySteps.request. Each card or button either opens a settings or preview
 * activity, or asks the launcher through WidgetPinHelper to pin one widget provider, with its own
 * number and label.
 */
package com.cybevex.mikuwidget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.cybevex.mikuwidget.util.TodaySteps;
import com.cybevex.mikuwidget.util.WidgetPinHelper;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;
import com.cybevex.mikuwidget.widget.CalendarWidgetProvider;
import com.cybevex.mikuwidget.widget.ClockWidgetProvider;
import com.cybevex.mikuwidget.widget.MikuCardWidgetProvider;
import com.cybevex.mikuwidget.widget.MusicWidgetProvider;
import com.cybevex.mikuwidget.widget.WeatherWidgetProvider;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestActivityRecognition();

        // The weather and countdown cards open their settings screens instead of pinning directly,
        // and the weather widget has a separate add button.
        findViewById(R.id.card_weather).setOnClickListener(v -> startActivity(new Intent(this, WeatherSettingsActivity.class)));
        findViewById(R.id.btn_preview_widgets).setOnClickListener(v -> startActivity(new Intent(this, WidgetPreviewActivity.class)));
        findViewById(R.id.btn_visual_settings).setOnClickListener(v -> startActivity(new Intent(this, VisualSettingsActivity.class)));
        findViewById(R.id.btn_add_weather_widget).setOnClickListener(v -> WidgetPinHelper.request(this, WeatherWidgetProvider.class, 3939, "Miku 天气"));
        // The clock card and the clock add button make the same pin request.
        findViewById(R.id.card_clock).setOnClickListener(v -> WidgetPinHelper.request(this, ClockWidgetProvider.class, 3940, "Miku 时钟"));
        findViewById(R.id.btn_add_clock_widget).setOnClickListener(v -> WidgetPinHelper.request(this, ClockWidgetProvider.class, 3940, "Miku 时钟"));
        findViewById(R.id.card_battery).setOnClickListener(v -> WidgetPinHelper.request(this, BatteryWidgetProvider.class, 3950, "Miku 电量"));
        findViewById(R.id.card_music).setOnClickListener(v -> WidgetPinHelper.request(this, MusicWidgetProvider.class, 3951, "Miku 音乐"));
        findViewById(R.id.card_calendar).setOnClickListener(v -> WidgetPinHelper.request(this, CalendarWidgetProvider.class, 3952, "Miku 日历"));
        findViewById(R.id.card_countdown).setOnClickListener(v -> startActivity(new Intent(this, CountdownSettingsActivity.class)));
        findViewById(R.id.card_miku).setOnClickListener(v -> WidgetPinHelper.request(this, MikuCardWidgetProvider.class, 3954, "Miku 卡片"));
    }

    private void requestActivityRecognition() {
        // The runtime permission exists only from API 29 (Q), so older versions skip the request.
        // requestPermissions returns before the user answers, so TodaySteps.request runs whether
        // or not the permission has been granted yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 3100);
        }
        TodaySteps.request(this);
    }
}
