/*
 * Creates each widget through ShadowAppWidgetManager.createWidget, which runs the provider's
 * update and returns the applied RemoteViews as a real View that later updates for the same id
 * also change. Tests then click overlay buttons, which fire the widgets' pending intents, and idle
 * the main looper so the resulting broadcasts reach the providers. They then read the redrawn
 * texts or the activity the tap started. Battery readings come from a sticky broadcast, and
 * weather comes from the local server TestSupport starts.
 */
package com.cybevex.mikuwidget;

import static com.cybevex.mikuwidget.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.util.CountdownPrefs;
import com.cybevex.mikuwidget.util.Prefs;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;
import com.cybevex.mikuwidget.widget.CalendarWidgetProvider;
import com.cybevex.mikuwidget.widget.ClockWidgetProvider;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;
import com.cybevex.mikuwidget.widget.MikuCardWidgetProvider;
import com.cybevex.mikuwidget.widget.MusicWidgetProvider;
import com.cybevex.mikuwidget.widget.WeatherWidgetProvider;
import com.cybevex.mikuwidget.widget.WidgetRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Each widget created through AppWidgetManager, as the launcher would, and driven by its taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AppWidgetManager creates, binds and renders widgets for
     * every test here.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    private View create(Class<? extends AppWidgetProvider> provider, int layout) {
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    /**
     * Scale is 200, so a level reads as half its value: 57 of 200 is 28.5 and shows as "28%", and
     * 30 shows as "15%".
     */
    private void battery(int level, int status) {
        // A sticky broadcast stays held after sending, so a provider reading
        // ACTION_BATTERY_CHANGED later still gets these values.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void batteryShowsTheStickyBroadcastAndTheTapRefreshes() {
        battery(57, BatteryManager.BATTERY_STATUS_CHARGING);
        View view = create(BatteryWidgetProvider.class, R.layout.widget_battery);
        assertEquals("28%", text(view, R.id.tv_battery_percent));
        assertEquals("⚡", text(view, R.id.tv_battery_symbol));
        assertEquals("正在充电 · 点击刷新", text(view, R.id.tv_battery_status));

        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Tapping the overlay sends the refresh intent; idling lets it reach the provider, which
        // redraws from the newer sticky values.
        view.findViewById(R.id.widget_click_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15%", text(view, R.id.tv_battery_percent));
        // At 15% and discharging, the status switches to the low-battery prompt.
        assertEquals("电量偏低 · 记得充电", text(view, R.id.tv_battery_status));
    }

    @Test
    public void musicButtonsSendKeyDownAndUp() {
        View view = create(MusicWidgetProvider.class, R.layout.widget_music);
        view.findViewById(R.id.btn_music_previous).performClick();
        view.findViewById(R.id.btn_music_play_pause).performClick();
        view.findViewById(R.id.btn_music_next).performClick();
        // Idling delivers all three button presses before the dispatched key events are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<KeyEvent> keys = shadowOf(context.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        // Each button sends a key down then a key up, so three buttons give six events: i / 2
        // picks the button's key code and even i is the down.
        assertEquals(6, keys.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(codes[i / 2], keys.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keys.get(i).getAction());
        }
    }

    @Test
    public void countdownShowsDaysTodayAndReached() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 12);
        CountdownPrefs.save(context, "生日", day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The target is 12 days ahead, so the widget shows 12 with the day unit and the target
        // date in Chinese date form.
        View view = create(CountdownWidgetProvider.class, R.layout.widget_countdown);
        assertEquals("生日", text(view, R.id.tv_countdown_title));
        assertEquals("12", text(view, R.id.tv_countdown_days));
        assertEquals("天", text(view, R.id.tv_countdown_unit));
        assertEquals("目标 " + new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(day.getTime()),
                text(view, R.id.tv_countdown_date));

        for (int offset : new int[]{-12, -1}) {
            // The first pass moves the target back 12 days to today and the second one more day to
            // yesterday, giving the today text and then the reached text, both with an empty unit.
            day.add(Calendar.DAY_OF_YEAR, offset);
            CountdownPrefs.save(context, "生日", day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            // updateAll redraws every existing countdown widget, which updates the View created
            // above.
            CountdownWidgetProvider.updateAll(context);
            assertEquals(offset == -12 ? "今天" : "已到达", text(view, R.id.tv_countdown_days));
            assertEquals("", text(view, R.id.tv_countdown_unit));
        }
        view.findViewById(R.id.widget_click_overlay).performClick();
        assertEquals(CountdownSettingsActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardTapMovesToTheNextQuoteAndWraps() {
        // Index 22 is written to the provider's preference file before the widget is created, so
        // its first render starts there.
        context.getSharedPreferences("miku_card", 0).edit().putInt("quote_index", 22).apply();
        View view = create(MikuCardWidgetProvider.class, R.layout.widget_miku_card);
        String before = text(view, R.id.tv_miku_quote);
        view.findViewById(R.id.widget_click_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(23, MikuCardWidgetProvider.currentIndex(context));
        assertNotEquals(before, text(view, R.id.tv_miku_quote));
        view.findViewById(R.id.widget_click_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second tap wraps from 23 to 0, so 23 is the last quote index.
        assertEquals(0, MikuCardWidgetProvider.currentIndex(context));
    }

    @Test
    public void clockAndCalendarShowToday() {
        View clock = create(ClockWidgetProvider.class, R.layout.widget_clock);
        // The time is a TextClock given a 24-hour format, so it keeps time itself between widget
        // updates.
        assertEquals("HH:mm", ((TextClock) clock.findViewById(R.id.tv_clock_time)).getFormat24Hour().toString());
        clock.findViewById(R.id.widget_click_overlay).performClick();
        // The clock tap opens the system alarms screen.
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowOf(context).getNextStartedActivity().getAction());

        View calendar = create(CalendarWidgetProvider.class, R.layout.widget_calendar);
        Date now = new Date();
        assertEquals(new SimpleDateFormat("d", Locale.CHINA).format(now), text(calendar, R.id.tv_calendar_day));
        assertEquals(new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(now), text(calendar, R.id.tv_calendar_month));
        assertEquals(new SimpleDateFormat("EEEE", Locale.CHINA).format(now), text(calendar, R.id.tv_calendar_week));
        calendar.findViewById(R.id.widget_click_overlay).performClick();
        // The calendar tap's intent carries CATEGORY_APP_CALENDAR in its selector, which makes the
        // system choose the calendar app.
        assertEquals(Intent.CATEGORY_APP_CALENDAR,
                shadowOf(context).getNextStartedActivity().getSelector().getCategories().iterator().next());
    }

    @Test
    public void weatherDrawsTheCacheThenFetchesAndItsRefreshButtonFetchesAgain() throws Exception {
        TestSupport.startWeatherStub();
        // A cache older than its 30 minutes: shown at once, then replaced by the fetch.
        context.getSharedPreferences("miku_weather_cache", 0).edit().putString("city", "缓存城")
                .putString("temperature", "9").putLong("savedAt", System.currentTimeMillis() - 31 * 60_000L).apply();
        // Creating the widget draws the stale cache at once and starts a fetch; waitFor then idles
        // until the fetched city appears.
        View view = create(WeatherWidgetProvider.class, R.layout.widget_weather);
        assertEquals("缓存城", text(view, R.id.tv_city));
        assertEquals("9°", text(view, R.id.tv_temp));
        TestSupport.waitFor(() -> text(view, R.id.tv_city).equals("杭州"));
        assertEquals("19°", text(view, R.id.tv_temp));
        // The detail line joins high, low and humidity with middle dots.
        assertEquals("最高 22°  ·  最低 14°  ·  湿度 70%", text(view, R.id.tv_details));
        assertEquals("数据：中国天气", text(view, R.id.tv_source));

        // The cache is fresh now; only the refresh button's forced fetch reaches the new city.
        Prefs.setLocationMode(context, Prefs.MODE_MANUAL);
        Prefs.setManualCity(context, "上海");
        // The refresh button forces a fetch, which now goes to the manually set city.
        view.findViewById(R.id.btn_refresh).performClick();
        TestSupport.waitFor(() -> text(view, R.id.tv_city).equals("上海"));
        assertEquals("18.5°", text(view, R.id.tv_temp));
        // The overlay, unlike the refresh button, opens the detail screen.
        view.findViewById(R.id.widget_click_overlay).performClick();
        assertEquals(WeatherDetailActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renderAllDrawsTheArtForTheCondition() {
        // Bound without onUpdate, so no fetch of the provider's own can draw in between.
        widgets.bindAppWidgetId(7, new ComponentName(context, WeatherWidgetProvider.class));
        WeatherData data = new WeatherData();
        // Condition code "400" selects the snow art.
        data.conditionCode = "400";
        WidgetRenderer.renderAll(context, data);
        assertTrue(drawnInto(widgets.getViewFor(7)).contains("drawable/miku_weather_snow_2d_v1"));
        // With an empty code the art is chosen from the condition text instead, here a
        // thunderstorm, giving the storm art.
        data.conditionCode = "";
        data.condition = "雷阵雨";
        WidgetRenderer.renderAll(context, data);
        assertTrue(drawnInto(widgets.getViewFor(7)).contains("drawable/miku_weather_storm_2d_v1"));
    }

    /** Robolectric's canvas records what was drawn into the card's bitmap. */
    private static String drawnInto(View widget) {
        // The card image is the background ImageView; its bitmap's description lists what was
        // drawn into it, which the tests search for drawable names.
        ImageView card = widget.findViewById(android.R.id.background);
        return shadowOf(((BitmapDrawable) card.getDrawable()).getBitmap()).getDescription();
    }
}
