/*
 * Edits the countdown widget's title and target date, which CountdownPrefs stores. Saving writes
 * both values and refreshes every countdown widget. The add-widget button saves first and then
 * asks the launcher to pin a new countdown widget.
 */
package com.cybevex.mikuwidget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.cybevex.mikuwidget.util.CountdownPrefs;
import com.cybevex.mikuwidget.util.WidgetPinHelper;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;

import java.util.Calendar;

public class CountdownSettingsActivity extends Activity {
    private EditText title;
    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown_settings);
        title = findViewById(R.id.et_countdown_title);
        datePicker = findViewById(R.id.date_countdown);
        title.setText(CountdownPrefs.getTitle(this));
        Calendar c = Calendar.getInstance();
        // The picker starts at the saved target date.
        c.setTimeInMillis(CountdownPrefs.getTargetMillis(this));
        // The minimum is set one second before now, so today stays selectable and earlier days do
        // not.
        datePicker.setMinDate(System.currentTimeMillis() - 1000L);
        // Calendar.MONTH and DatePicker both count months from 0, so the month can be passed
        // through unchanged.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.btn_close_countdown).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save_countdown).setOnClickListener(v -> save());
        findViewById(R.id.btn_add_countdown_widget).setOnClickListener(v -> {
            // Saving before the pin request means the new widget shows the values currently on
            // screen.
            save();
            WidgetPinHelper.request(this, CountdownWidgetProvider.class, 3953, "Miku 倒计时");
        });
    }

    private void save() {
        String t = title.getText().toString().trim();
        // A blank or whitespace-only title is stored as a default title, so the widget never shows
        // an empty one.
        if (t.isEmpty()) t = "期待的日子";
        CountdownPrefs.save(this, t, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        CountdownWidgetProvider.updateAll(this);
        Toast.makeText(this, "倒计时已保存并更新", Toast.LENGTH_SHORT).show();
    }
}
