/*
 * Lets the user pick where the weather comes from and shows the current choice and the cached or
 * freshly fetched weather. There are three choices: a picked city, the network option and device
 * relocation. Each writes the location mode and location through Prefs, redraws the location line,
 * then calls refreshWeather. refreshWeather fetches with a forced refresh, redraws every weather
 * widget through WidgetRenderer and updates both status lines. Blocking work runs on the single
 * executor and comes back to the UI thread through runOnUiThread, so a relocation has saved its
 * location before the refresh it triggers is queued.
 */
package com.cybevex.mikuwidget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cybevex.mikuwidget.api.WeatherRepository;
import com.cybevex.mikuwidget.location.WeatherLocationResolver;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.Prefs;
import com.cybevex.mikuwidget.util.WeatherCache;
import com.cybevex.mikuwidget.widget.WidgetRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chooses where the weather comes from: a city picked by hand, the network (IP) location, or the
 * device's own location, and refreshes the weather for it.
 */
public class WeatherSettingsActivity extends Activity {
    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult; they only need to
     * differ from each other.
     */
    private static final int REQ_CITY = 5201;
    private static final int REQ_LOCATION = 5202;

    /**
     * One worker runs location and weather work in order. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Status lines are written only on the UI thread; background tasks reach them through
     * runOnUiThread.
     */
    private TextView locationStatus;
    private TextView weatherStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_settings);
        locationStatus = findViewById(R.id.tv_location_status);
        weatherStatus = findViewById(R.id.tv_weather_status);

        findViewById(R.id.btn_close_weather_settings).setOnClickListener(v -> finish());
        findViewById(R.id.btn_choose_city).setOnClickListener(v ->
                startActivityForResult(new Intent(this, CityPickerActivity.class), REQ_CITY));
        findViewById(R.id.btn_use_network_location).setOnClickListener(v -> {
            // Clearing the resolved location makes the next fetch ask the IP service.
            Prefs.setLocationMode(this, Prefs.MODE_AUTO);
            Prefs.clearResolvedLocation(this);
            showLocation();
            refreshWeather();
        });
        findViewById(R.id.btn_relocate).setOnClickListener(v -> relocate());
        findViewById(R.id.btn_refresh_weather).setOnClickListener(v -> refreshWeather());
        findViewById(R.id.btn_open_weather_detail).setOnClickListener(v ->
                startActivity(new Intent(this, WeatherDetailActivity.class)));
        // The first state comes from storage only; no fetch runs until a button or a result asks
        // for one, and a missing cache shows the hint from showWeather.
        showLocation();
        showWeather(WeatherCache.load(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, a cancelled pick or an empty reply leave the settings
        // unchanged.
        if (requestCode != REQ_CITY || resultCode != RESULT_OK || data == null) return;
        // The picked city is saved with its code, so WeatherLocationResolver's manual branch
        // reuses it without a new lookup.
        WeatherLocation location = new WeatherLocation();
        location.city = data.getStringExtra(CityPickerActivity.EXTRA_CITY);
        location.province = data.getStringExtra(CityPickerActivity.EXTRA_PROVINCE);
        location.chinaWeatherCode = data.getStringExtra(CityPickerActivity.EXTRA_CODE);
        location.source = "手动城市";
        // Manual mode makes showLocation show the stored city name instead of the saved location.
        Prefs.setLocationMode(this, Prefs.MODE_MANUAL);
        Prefs.setManualCity(this, location.city);
        Prefs.saveLocation(this, location);
        showLocation();
        refreshWeather();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the first requested permission retries; a denial leaves the status line
        // as it was.
        if (requestCode == REQ_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            relocate();
        }
    }

    private void relocate() {
        // Without coarse location this method only asks for it; the grant comes back through
        // onRequestPermissionsResult, which calls relocate again.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        // Read on the UI thread before the task is queued, so the worker only gets the captured
        // Location, which may be null when the network provider has no fix.
        Location last = getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        locationStatus.setText("正在根据设备位置定位…");
        executor.execute(() -> {
            try {
                WeatherLocation location = WeatherLocationResolver.resolveFromDeviceLocation(
                        getApplicationContext(), last);
                // Mode and location are saved before the UI refresh is posted, so the fetch that
                // refreshWeather queues reads the new location.
                Prefs.setLocationMode(this, Prefs.MODE_AUTO);
                Prefs.saveLocation(this, location);
                runOnUiThread(() -> {
                    showLocation();
                    refreshWeather();
                });
            } catch (Exception e) {
                // Any failure shows its message on the location line, and no weather refresh
                // follows.
                runOnUiThread(() -> locationStatus.setText("定位失败：" + e.getMessage()));
            }
        });
    }

    private void refreshWeather() {
        weatherStatus.setText("正在获取最新天气…");
        executor.execute(() -> {
            try {
                // true forces a fetch past the cache; widgets are redrawn from the worker before
                // the screen's own texts update.
                WeatherData data = WeatherRepository.fetch(getApplicationContext(), true);
                WidgetRenderer.renderAll(getApplicationContext(), data);
                runOnUiThread(() -> {
                    showWeather(data);
                    // The location line is redrawn as well, since the fetch may have resolved and
                    // saved a location.
                    showLocation();
                });
            } catch (Exception e) {
                runOnUiThread(() -> weatherStatus.setText("更新失败：" + e.getMessage()));
            }
        });
    }

    private void showWeather(WeatherData data) {
        // A null cache means nothing has been fetched yet; otherwise, for example, city 北京,
        // temperature 25, condition 晴 and source X give "北京  25°  晴  ·  数据：X".
        weatherStatus.setText(data == null ? "尚无天气缓存，点击「刷新天气」获取"
                : data.city + "  " + data.temperature + "°  " + data.condition + "  ·  数据：" + data.source);
    }

    private void showLocation() {
        // Manual mode reads only the stored city name; auto mode shows the saved location's
        // displayName, or a not-yet-resolved note when none is saved.
        if (Prefs.MODE_MANUAL.equals(Prefs.locationMode(this))) {
            locationStatus.setText("手动城市：" + Prefs.manualCity(this));
            return;
        }
        WeatherLocation saved = Prefs.savedLocation(this);
        locationStatus.setText(saved == null ? "自动定位：尚未解析位置" : "自动定位：" + saved.displayName());
    }

    @Override
    protected void onDestroy() {
        // Drops queued tasks and interrupts the running one when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
