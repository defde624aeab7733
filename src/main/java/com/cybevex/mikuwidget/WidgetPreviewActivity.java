/*
 * Builds a static preview screen: the blurred wallpaper or a fallback colour as the background,
 * then each widget's RemoteViews from the same factory methods the providers use. show inflates
 * each set of RemoteViews into its own container. The weather card takes
 * WidgetRefreshHelper.cachedOrPlaceholder, the same data WeatherWidgetProvider.onUpdate draws
 * first.
 */
package com.cybevex.mikuwidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.util.WallpaperBlur;
import com.cybevex.mikuwidget.util.WidgetRefreshHelper;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;
import com.cybevex.mikuwidget.widget.CalendarWidgetProvider;
import com.cybevex.mikuwidget.widget.ClockWidgetProvider;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;
import com.cybevex.mikuwidget.widget.MikuCardWidgetProvider;
import com.cybevex.mikuwidget.widget.MusicWidgetProvider;
import com.cybevex.mikuwidget.widget.WidgetRenderer;

/**
 * Shows all seven widgets as the launcher would, each from its provider's real RemoteViews, over
 * the blurred wallpaper.
 */
public class WidgetPreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_preview);
        View root = findViewById(android.R.id.content);
        // A null result is handled just below.
        Bitmap wallpaper = WallpaperBlur.get(this, 24);
        // Without a readable wallpaper the screen falls back to a plain light backdrop.
        if (wallpaper != null) root.setBackground(new BitmapDrawable(getResources(), wallpaper));
        else root.setBackgroundColor(0xFFEBEFF3);

        findViewById(R.id.btn_close_preview).setOnClickListener(v -> finish());
        // Each card gets its own id, so the request codes derived from it differ per card. For
        // example, the clock uses 60000 + 9400 = 69400 and the weather detail uses 69000 + 9401 =
        // 78401.
        show(R.id.preview_clock_container, ClockWidgetProvider.createRemoteViews(this, 9400));
        show(R.id.preview_weather_container, WidgetRenderer.createRemoteViews(this,
                WidgetRefreshHelper.cachedOrPlaceholder(this), 9401));
        show(R.id.preview_battery_container, BatteryWidgetProvider.createRemoteViews(this, 9402));
        show(R.id.preview_music_container, MusicWidgetProvider.createRemoteViews(this, 9403));
        show(R.id.preview_calendar_container, CalendarWidgetProvider.createRemoteViews(this, 9404));
        show(R.id.preview_countdown_container, CountdownWidgetProvider.createRemoteViews(this, 9405));
        show(R.id.preview_miku_card_container, MikuCardWidgetProvider.createRemoteViews(this, 9406));
    }

    /**
     * apply inflates the RemoteViews' layout with container as parent and replays its actions,
     * giving an ordinary view; a container that already holds children keeps them and gains
     * another.
     */
    private void show(int containerId, RemoteViews views) {
        FrameLayout container = findViewById(containerId);
        container.addView(views.apply(this, container));
    }
}
