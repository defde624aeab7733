/*
 * Robolectric tests of the pure mapping rules and of the app's resources. The mapper and scene
 * tests pin the order in which the code, condition text, wind and night flag are consulted, and
 * daysRemaining is checked around local midnight. The resource tests inflate every layout and
 * decode every defined drawable. They also lay out the preview screen at a fixed size, asserting
 * that each widget container has its declared minimum height and that no visible text is clipped
 * or overlaps another.
 */
package com.cybevex.mikuwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.util.CountdownPrefs;
import com.cybevex.mikuwidget.util.MikuWeatherArtMapper;
import com.cybevex.mikuwidget.util.WeatherIconMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on, and the resources every screen and widget is built from. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void iconMapperTakesTheCodeBeforeTheTextInItsOrder() {
        // Code 100 wins over the rain text, so a known code makes the text irrelevant.
        assertEquals(R.drawable.weather_clear_day, WeatherIconMapper.map("100", "大雨", "", false));
        // 404..406 are sleet although they lie in the 400..410 snow range.
        assertEquals(R.drawable.weather_sleet, WeatherIconMapper.map("405", "", "", false));
        // 407 lies outside the sleet subset and stays snow.
        assertEquals(R.drawable.weather_snow, WeatherIconMapper.map("407", "", "", false));
        // The night flag switches code 101 to its night variant.
        assertEquals(R.drawable.weather_partly_cloudy_night, WeatherIconMapper.map("101", "", "", true));
        // With no code, the condition text decides; both Chinese and English words are recognised,
        // and 晴间多云 resolves to partly cloudy rather than clear.
        assertEquals(R.drawable.weather_thunderstorm, WeatherIconMapper.map("", "雷阵雨", "", false));
        assertEquals(R.drawable.weather_sleet, WeatherIconMapper.map("d07", "雨夹雪", "", false));
        assertEquals(R.drawable.weather_heavy_rain, WeatherIconMapper.map("", "Heavy Rain", "", false));
        assertEquals(R.drawable.weather_partly_cloudy_day, WeatherIconMapper.map("", "晴间多云", "", false));
        assertEquals(R.drawable.weather_clear_night, WeatherIconMapper.map("", "晴", "", true));
        // The wind field counts only for strong-wind words; an ordinary direction with force 3
        // falls through to unknown.
        assertEquals(R.drawable.weather_wind, WeatherIconMapper.map("", "", "大风", false));
        assertEquals(R.drawable.weather_unknown, WeatherIconMapper.map("", "", "东风 3级", false));
    }

    @Test
    public void artMapperPutsStrongWindFirstThenCodeThenText() {
        // Strong wind 7级 overrides even the clear code 100.
        assertEquals(R.drawable.miku_weather_wind_2d_v1, MikuWeatherArtMapper.map("100", "晴", "大风 7级", false));
        // Code 150 gives night art with the night flag false, so the code carries night by itself.
        assertEquals(R.drawable.miku_weather_clear_night_2d_v1, MikuWeatherArtMapper.map("150", "", "", false));
        assertEquals(R.drawable.miku_weather_sunny_2d_v1, MikuWeatherArtMapper.map("100", "", "", false));
        assertEquals(R.drawable.miku_weather_storm_2d_v1, MikuWeatherArtMapper.map("301", "", "", false));
        // Code 305 maps to the base art, which is also the rain result below.
        assertEquals(R.drawable.miku_weather_2d_v1, MikuWeatherArtMapper.map("305", "", "", false));
        assertEquals(R.drawable.miku_weather_snow_2d_v1, MikuWeatherArtMapper.map("", "雨夹雪", "", false));
        // Rain is checked before fog, and plain wind words only after both.
        assertEquals(R.drawable.miku_weather_2d_v1, MikuWeatherArtMapper.map("", "小雨转雾", "", false));
        // The fog word wins over the wind word 风 in the same condition text.
        assertEquals(R.drawable.miku_weather_fog_2d_v1, MikuWeatherArtMapper.map("", "霾有风", "", false));
        assertEquals(R.drawable.miku_weather_clear_night_2d_v1, MikuWeatherArtMapper.map("", "晴", "", true));
        // With every input empty, the art falls back to cloudy.
        assertEquals(R.drawable.miku_weather_cloudy_2d_v1, MikuWeatherArtMapper.map("", "", "", false));
        // mapBackground returns background drawables for these inputs, e.g. storm for 301 and
        // clear night for 晴 at night.
        assertEquals(R.drawable.weather_bg_storm, MikuWeatherArtMapper.mapBackground("301", "", "", false));
        assertEquals(R.drawable.weather_bg_clear_night, MikuWeatherArtMapper.mapBackground("", "晴", "", true));
    }

    @Test
    public void sceneTakesTheConditionOverAPlainWindDirection() {
        WeatherData data = new WeatherData();
        data.condition = "小雨";
        data.wind = "东北风 3级";
        // An ordinary wind direction leaves the rain scene in place; only strong wind replaces it.
        assertEquals(WeatherSceneView.SCENE_RAIN, WeatherSceneView.resolveScene(data, false));
        data.wind = "大风 7级";
        assertEquals(WeatherSceneView.SCENE_WIND, WeatherSceneView.resolveScene(data, false));
    }

    @Test
    public void daysRemainingCountsWholeLocalDays() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Local midnight today gives 0, tomorrow 1 and yesterday -1: whole calendar days, negative
        // once the day is past.
        assertEquals(0, CountdownPrefs.daysRemaining(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(1, CountdownPrefs.daysRemaining(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -2);
        assertEquals(-1, CountdownPrefs.daysRemaining(day.getTimeInMillis()));
    }

    @Test
    public void everyLayoutInflatesAndEveryDefinedDrawableDecodes() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // Every generated layout id must inflate against a FrameLayout parent without attaching to
        // it.
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(RuntimeEnvironment.getApplication()), false));
        }
        int decoded = 0;
        // R.drawable may hold ids with no resource behind them; getResourceName throws for those
        // and they are skipped, so only defined drawables are decoded.
        for (Field f : R.drawable.class.getFields()) {
            try {
                res.getResourceName(f.getInt(null));
            } catch (Resources.NotFoundException notDefined) {
                continue;
            }
            assertNotNull(f.getName(), BitmapFactory.decodeResource(res, f.getInt(null)));
            decoded++;
        }
        // Exactly 41 defined drawables must decode; adding or removing one means changing this
        // number.
        assertEquals(41, decoded);
    }

    /**
     * A 400×860 dp screen with native graphics gives real layout sizes, so heights and text bounds
     * can be compared.
     */
    @Test
    @Config(qualifiers = "w400dp-h860dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewShowsEveryWidgetUncutAtItsDeclaredMinimumHeight() throws Exception {
        WidgetPreviewActivity activity = Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[][] widgets = {{R.xml.clock_widget_info, R.id.preview_clock_container}, {R.xml.weather_widget_info, R.id.preview_weather_container},
                {R.xml.battery_widget_info, R.id.preview_battery_container}, {R.xml.music_widget_info, R.id.preview_music_container},
                {R.xml.calendar_widget_info, R.id.preview_calendar_container}, {R.xml.countdown_widget_info, R.id.preview_countdown_container},
                {R.xml.miku_card_widget_info, R.id.preview_miku_card_container}};
        for (int[] widget : widgets) {
            XmlResourceParser info = activity.getResources().getXml(widget[0]);
            // Skips to the first start tag, the info file's root element, where minHeight is read.
            while (info.next() != XmlResourceParser.START_TAG) { }
            ViewGroup container = activity.findViewById(widget[1]);
            // minHeight is converted to pixels, with 0 as the default, and must equal the
            // container's laid-out height.
            assertEquals(activity.getResources().obtainAttributes(info, new int[]{android.R.attr.minHeight}).getDimensionPixelSize(0, 0), container.getHeight());
            // A fresh list per widget, so overlap is checked only within one container.
            assertTextsUncut(container, container, new ArrayList<>());
        }
    }

    /** Every text in the widget gets the whole height it needs and lies clear of the others. */
    private static void assertTextsUncut(ViewGroup container, View view, List<Rect> shown) {
        // A depth-first walk, so texts are collected in tree order and each is compared with all
        // the earlier ones.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertTextsUncut(container, ((ViewGroup) view).getChildAt(i), shown);
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Every visible TextView needs an id, because its entry name labels the failure.
            String name = view.getResources().getResourceEntryName(view.getId());
            Rect bounds = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Bounds are moved into container coordinates, so texts under different parents can be
            // compared.
            container.offsetDescendantRectToMyCoords(view, bounds);
            // Remeasuring at the laid-out width with unbounded height gives the height the text
            // needs; a smaller laid-out height means the text is clipped.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            assertEquals(name, view.getMeasuredHeight(), bounds.height());
            // Touching edges do not count, because Rect.intersects needs a positive overlap.
            for (Rect other : shown) assertFalse(name, Rect.intersects(bounds, other));
            shown.add(bounds);
        }
    }
}
