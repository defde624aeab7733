/*
 * Opens WeatherSettingsActivity, WeatherDetailActivity and WidgetPreviewActivity under Robolectric
 * with the local weather server running, presses their buttons and checks status texts, Prefs and
 * WeatherCache. Fetches and location lookups finish off the main thread, so tests poll with
 * TestSupport.waitFor, which idles the main looper between checks until the expected text or row
 * count appears. Results that would come from other activities or the system, such as a picked
 * city or a permission grant, are fed in through ShadowActivity.receiveResult or by calling
 * onRequestPermissionsResult directly.
 */
package com.cybevex.mikuwidget;

import static com.cybevex.mikuwidget.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.Prefs;
import com.cybevex.mikuwidget.util.WeatherCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The weather settings, detail and preview screens, with the stand-in from stubs/ running. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        TestSupport.startWeatherStub();
    }

    private static String status(Activity activity, int id) {
        // Reading through the decor view finds any view in the activity's window by id.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void cityFromThePickerSetsManualModeAndRefreshesForIt() throws Exception {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_choose_city).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The choose-city button must start CityPickerActivity for a result; the intent sent back
        // carries the city, province and code extras under the picker's keys.
        assertEquals(CityPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(CityPickerActivity.EXTRA_CITY, "上海")
                .putExtra(CityPickerActivity.EXTRA_PROVINCE, "上海市")
                .putExtra(CityPickerActivity.EXTRA_CODE, "101020100"));

        // Mode, manual city and saved code are all set synchronously by the result, before any
        // fetch finishes.
        assertEquals(Prefs.MODE_MANUAL, Prefs.locationMode(context));
        assertEquals("上海", Prefs.manualCity(context));
        assertEquals("101020100", Prefs.savedLocation(context).chinaWeatherCode);
        assertEquals("手动城市：上海", status(activity, R.id.tv_location_status));
        TestSupport.waitFor(() -> status(activity, R.id.tv_weather_status).startsWith("上海"));
        // The line reads city, temperature with a degree sign, condition, then the source after a
        // middle dot; 18.5 keeps its decimal, unlike the "23.0" that WeatherDataTest sees cleaned
        // to "23".
        assertEquals("上海  18.5°  小雨  ·  数据：中国天气", status(activity, R.id.tv_weather_status));
    }

    @Test
    public void settingsShowTheCachedWeatherOnOpening() {
        // With an empty cache the status invites a refresh; a second activity is built after
        // saving so the cache is read again on opening.
        assertEquals("尚无天气缓存，点击「刷新天气」获取", status(Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get(), R.id.tv_weather_status));
        WeatherData cached = new WeatherData();
        cached.city = "缓存城";
        cached.temperature = "9";
        cached.condition = "晴";
        cached.source = "中国天气";
        WeatherCache.save(context, cached);
        assertEquals("缓存城  9°  晴  ·  数据：中国天气", status(Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get(), R.id.tv_weather_status));
    }

    @Test
    public void networkLocationClearsTheSavedPlaceAndResolvesItByIp() throws Exception {
        WeatherLocation old = new WeatherLocation();
        old.city = "北京";
        old.chinaWeatherCode = "101010100";
        Prefs.saveLocation(context, old);
        Prefs.setLocationMode(context, Prefs.MODE_MANUAL);
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        // The network-location button switches to automatic mode and clears the saved place at
        // once, so the status reports no resolved position until the background fetch finishes.
        activity.findViewById(R.id.btn_use_network_location).performClick();
        assertEquals(Prefs.MODE_AUTO, Prefs.locationMode(context));
        assertNull(Prefs.savedLocation(context));
        assertEquals("自动定位：尚未解析位置", status(activity, R.id.tv_location_status));

        // The fetch resolves the place by IP, after which the status names the city and its code
        // is saved.
        TestSupport.waitFor(() -> status(activity, R.id.tv_weather_status).startsWith("杭州"));
        assertEquals("自动定位：杭州", status(activity, R.id.tv_location_status));
        assertEquals("101210101", Prefs.savedLocation(context).chinaWeatherCode);
    }

    @Test
    public void relocateSavesTheDevicesCoordinates() throws Exception {
        // Granting the permission and setting a last known network location before the click lets
        // relocate read coordinates without asking.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.16);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_relocate).performClick();
        TestSupport.waitFor(() -> status(activity, R.id.tv_weather_status).startsWith("杭州"));
        WeatherLocation saved = Prefs.savedLocation(context);
        // A delta of 0 requires the coordinates to be stored exactly as the device gave them.
        assertEquals(30.25, saved.latitude, 0);
        assertEquals(120.16, saved.longitude, 0);
        assertEquals("101210101", saved.chinaWeatherCode);
        assertEquals(Prefs.MODE_AUTO, Prefs.locationMode(context));
    }

    @Test
    public void relocateAsksForThePermissionAndSaysWhenThereIsNoLocation() throws Exception {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_relocate).performClick();
        // Without the permission, the click only requests coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is delivered by calling the callback directly with result 0, the value of
        // PERMISSION_GRANTED, reusing the request code the activity asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        // No last known location was set in this test, so the lookup comes back empty and the
        // status says the device returned no position.
        TestSupport.waitFor(() -> status(activity, R.id.tv_location_status).equals("定位失败：设备未返回位置"));
    }

    @Test
    public void failedRefreshShowsTheMessage() throws Exception {
        // No location is saved here, and the failure shown is the same message resolveCityCode
        // gives for this unknown name, prefixed with the update-failed text.
        Prefs.setLocationMode(context, Prefs.MODE_MANUAL);
        Prefs.setManualCity(context, "火星");
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        activity.findViewById(R.id.btn_refresh_weather).performClick();
        TestSupport.waitFor(() -> status(activity, R.id.tv_weather_status).startsWith("更新失败"));
        assertEquals("更新失败：没有找到城市：火星", status(activity, R.id.tv_weather_status));
    }

    @Test
    public void detailShowsTheCacheWithTheWeekAndRefreshes() throws Exception {
        WeatherData cached = new WeatherData();
        cached.city = "缓存城";
        cached.temperature = "9";
        WeatherCache.save(context, cached);
        WeatherDetailActivity activity = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
        assertEquals("缓存城", status(activity, R.id.tv_detail_city));
        // The status text makes clear the screen is showing cached data.
        assertEquals("当前显示缓存数据，可点击刷新", status(activity, R.id.tv_detail_status));
        LinearLayout rows = activity.findViewById(R.id.forecast_container);
        // Forecast rows are added once the week is fetched, so the test waits until all seven
        // exist; the first row's condition comes from the server's week, not from the cache.
        TestSupport.waitFor(() -> rows.getChildCount() == 7);
        assertEquals("今天", text(rows.getChildAt(0), R.id.fc_label));
        assertEquals("阴", text(rows.getChildAt(0), R.id.fc_condition));

        activity.findViewById(R.id.btn_refresh_weather_detail).performClick();
        // Refresh replaces the cached city with the fetched one and updates the temperature and
        // status lines.
        TestSupport.waitFor(() -> status(activity, R.id.tv_detail_city).equals("杭州"));
        assertEquals("19°", status(activity, R.id.tv_detail_temperature));
        assertEquals("已显示最新天气", status(activity, R.id.tv_detail_status));
        activity.findViewById(R.id.btn_open_weather_settings).performClick();
        // The settings button opens WeatherSettingsActivity as a plain start, not for a result.
        assertEquals(WeatherSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailPreviewsAPickedSceneThenRestoresLiveWeather() {
        WeatherData cached = new WeatherData();
        cached.city = "缓存城";
        WeatherCache.save(context, cached);
        WeatherDetailActivity activity = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
        activity.findViewById(R.id.btn_weather_preview).performClick();
        // Item 6 of the scene dialog swaps in the storm art and replaces the city with the preview
        // title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        assertEquals("天气预览", status(activity, R.id.tv_detail_city));
        ImageView character = activity.findViewById(R.id.img_weather_char);
        // getCreatedFromResId reports which drawable resource the image was loaded from.
        assertEquals(R.drawable.miku_weather_storm_2d_v1, shadowOf(character.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.btn_weather_preview).performClick();
        // Item 0 leaves the preview and brings back the cached data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("缓存城", status(activity, R.id.tv_detail_city));
    }

    @Test
    public void previewScreenShowsAllSevenWidgets() {
        WeatherData cached = new WeatherData();
        cached.city = "缓存城";
        WeatherCache.save(context, cached);
        WidgetPreviewActivity activity = Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get();
        int[] containers = {R.id.preview_clock_container, R.id.preview_weather_container,
                R.id.preview_battery_container, R.id.preview_music_container, R.id.preview_calendar_container,
                R.id.preview_countdown_container, R.id.preview_miku_card_container};
        for (int id : containers) {
            // Each of the seven preview containers holds exactly one inflated widget.
            assertEquals(1, ((FrameLayout) activity.findViewById(id)).getChildCount());
        }
        View weather = ((FrameLayout) activity.findViewById(R.id.preview_weather_container)).getChildAt(0);
        // The weather preview draws from the cache saved above.
        assertEquals("缓存城", text(weather, R.id.tv_city));
        assertTrue(activity.findViewById(R.id.preview_battery_container).findViewById(R.id.tv_battery_percent) != null);
        // The host has no wallpaper, so the backdrop is the plain colour.
        View root = activity.findViewById(android.R.id.content);
        assertEquals(0xFFEBEFF3, ((ColorDrawable) root.getBackground()).getColor());
        activity.findViewById(R.id.btn_close_preview).performClick();
        // Close finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
