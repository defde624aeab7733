/*
 * Robolectric tests of the countdown settings screen and the city picker, driving each through its
 * real views. The countdown tests check that a save trims the title, stores the date and redraws
 * placed countdown widgets, and that a blank title falls back to the default. The picker tests
 * check the province list, a city pick that returns its code, and the two kinds of validation
 * error. Tests that look a city up start TestSupport's weather stub first, then wait on the UI
 * state that marks the end of the background work.
 */
package com.cybevex.mikuwidget;

import static com.cybevex.mikuwidget.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cybevex.mikuwidget.util.CountdownPrefs;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CountdownAndCityPickerTest {
    @Test
    public void countdownSaveUpdatesPrefsAndEveryCountdownWidget() {
        CountdownSettingsActivity activity = Robolectric.buildActivity(CountdownSettingsActivity.class).setup().get();
        // The shadow manager creates a placed countdown widget and returns the view it keeps in
        // step with later updateAppWidget calls, so the assertions read what the save pushed.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        View widget = widgets.getViewFor(widgets.createWidget(CountdownWidgetProvider.class, R.layout.widget_countdown));
        Calendar day = Calendar.getInstance();
        // Five days ahead in local time, so daysRemaining must give 5 and the widget must show
        // "5".
        day.add(Calendar.DAY_OF_YEAR, 5);
        ((EditText) activity.findViewById(R.id.et_countdown_title)).setText(" 演唱会 ");
        ((DatePicker) activity.findViewById(R.id.date_countdown))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        activity.findViewById(R.id.btn_save_countdown).performClick();

        // The spaces around " 演唱会 " are trimmed before it is stored and displayed.
        assertEquals("演唱会", CountdownPrefs.getTitle(activity));
        assertEquals(5, CountdownPrefs.daysRemaining(CountdownPrefs.getTargetMillis(activity)));
        assertEquals("演唱会", text(widget, R.id.tv_countdown_title));
        assertEquals("5", text(widget, R.id.tv_countdown_days));
    }

    @Test
    public void blankCountdownTitleSavesTheDefault() {
        Calendar day = Calendar.getInstance();
        // A title is stored before the activity starts, so the screen must prefill it.
        CountdownPrefs.save(org.robolectric.RuntimeEnvironment.getApplication(), "旧标题",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        CountdownSettingsActivity activity = Robolectric.buildActivity(CountdownSettingsActivity.class).setup().get();
        assertEquals("旧标题", text(activity.getWindow().getDecorView(), R.id.et_countdown_title));
        ((EditText) activity.findViewById(R.id.et_countdown_title)).setText("   ");
        activity.findViewById(R.id.btn_save_countdown).performClick();
        assertEquals("期待的日子", CountdownPrefs.getTitle(activity));
    }

    @Test
    public void pickingAProvinceListsItsCities() {
        CityPickerActivity activity = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_province)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_cities);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("石家庄", list.getAdapter().getItem(0));
        assertEquals("已显示 河北省 的 11 个城市", text(activity.getWindow().getDecorView(), R.id.tv_city_picker_status));
    }

    @Test
    public void tappingACityReturnsItWithTheCheckedCode() throws Exception {
        TestSupport.startWeatherStub();
        CityPickerActivity activity = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        // Item 0 of the starting list is 北京; the activity finishes only after the code check, so
        // the test waits for isFinishing.
        shadowOf((ListView) activity.findViewById(R.id.list_cities)).performItemClick(0);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("北京", result.getStringExtra(CityPickerActivity.EXTRA_CITY));
        assertEquals("北京市", result.getStringExtra(CityPickerActivity.EXTRA_PROVINCE));
        assertEquals("101010100", result.getStringExtra(CityPickerActivity.EXTRA_CODE));
    }

    @Test
    public void blankQueryIsAFieldErrorAndUnknownCityAFailure() throws Exception {
        TestSupport.startWeatherStub();
        CityPickerActivity activity = Robolectric.buildActivity(CityPickerActivity.class).setup().get();
        EditText query = activity.findViewById(R.id.et_city_query);
        View validate = activity.findViewById(R.id.btn_validate_city);
        // Spaces alone fail locally: the field error appears at once and the button stays enabled,
        // so no lookup starts.
        query.setText("  ");
        validate.performClick();
        assertEquals("请输入或选择一个城市", query.getError().toString());
        assertTrue(validate.isEnabled());

        query.setText("火星");
        validate.performClick();
        // The unknown-city lookup disables the button while it runs; once the button is enabled
        // again, the lookup has finished and the status shows the failure.
        TestSupport.waitFor(validate::isEnabled);
        assertEquals("校验失败：没有找到城市：火星", text(activity.getWindow().getDecorView(), R.id.tv_city_picker_status));
    }
}
