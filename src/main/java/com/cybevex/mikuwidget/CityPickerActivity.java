/*
 * Lets the user pick a province from CityCatalog, list its cities, and confirm a tapped or typed
 * city by resolving it to a weather code through ChinaWeatherProvider on a background thread.
 * While a lookup runs, the button and list are disabled. On success the city, province and code go
 * back to the caller as result extras and the activity finishes. On failure the controls are
 * re-enabled and the error is shown in the status line.
 */
package com.cybevex.mikuwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevex.mikuwidget.api.ChinaWeatherProvider;
import com.cybevex.mikuwidget.util.CityCatalog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CityPickerActivity extends Activity {
    /**
     * Keys of the result extras; EXTRA_CODE carries whatever resolveCityCode returned for the
     * confirmed city.
     */
    public static final String EXTRA_CITY = "city";
    public static final String EXTRA_PROVINCE = "province";
    public static final String EXTRA_CODE = "weather_code";

    private Spinner provinceSpinner;
    private ListView cityList;
    private EditText queryInput;
    private TextView statusView;
    private Button validateButton;
    private List<String> provinces;
    /**
     * A single worker thread runs lookups one at a time in submission order and keeps the blocking
     * call off the UI thread; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_picker);

        provinceSpinner = findViewById(R.id.spinner_province);
        cityList = findViewById(R.id.list_cities);
        queryInput = findViewById(R.id.et_city_query);
        statusView = findViewById(R.id.tv_city_picker_status);
        validateButton = findViewById(R.id.btn_validate_city);

        findViewById(R.id.btn_close_city_picker).setOnClickListener(v -> finish());

        Spinner country = findViewById(R.id.spinner_country);
        // The country spinner has one fixed entry and no listener, so it never affects which
        // cities are listed or how they are resolved.
        country.setAdapter(simpleAdapter(Arrays.asList("中国大陆")));

        provinces = CityCatalog.provinces();
        provinceSpinner.setAdapter(simpleAdapter(provinces));
        // A Spinner also reports its initial selection, so the city list is filled on start
        // without a separate call.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list that backs the spinner's adapter, so this is
                // the province the user sees selected.
                showCities(provinces.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        cityList.setOnItemClickListener((parent, view, position, id) -> {
            String city = String.valueOf(parent.getItemAtPosition(position));
            queryInput.setText(city);
            queryInput.setSelection(city.length());
            // Tapping a city copies it into the field with the caret at the end and starts
            // validation at once, without the button.
            validateCity(city);
        });

        validateButton.setOnClickListener(v -> validateCity(queryInput.getText().toString()));
    }

    /**
     * Shared by both spinners; it uses the platform's spinner item and dropdown layouts.
     */
    private ArrayAdapter<String> simpleAdapter(List<String> values) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void showCities(String province) {
        String[] cities = CityCatalog.cities(province);
        cityList.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, cities));
        // Reports how many cities were listed, for example 16 entries gives a count of 16 in the
        // message.
        statusView.setText("已显示 " + province + " 的 " + cities.length + " 个城市");
    }

    private void validateCity(String rawCity) {
        // Null input becomes empty and whitespace is trimmed, so "  x " is checked as "x". Blank
        // input only sets a field error and starts no lookup.
        String city = rawCity == null ? "" : rawCity.trim();
        if (city.isEmpty()) {
            queryInput.setError("请输入或选择一个城市");
            return;
        }

        hideKeyboard();
        // Disabling both inputs blocks a second lookup while one is running. They are re-enabled
        // only on failure, because success finishes the activity.
        validateButton.setEnabled(false);
        cityList.setEnabled(false);
        statusView.setText("正在通过当前天气接口校验“" + city + "”…");
        // The province is read on the UI thread before the hand-off, so the worker never touches
        // views.
        String province = selectedProvince();

        executor.execute(() -> {
            try {
                // A blocking call; any exception it throws takes the failure branch below.
                String code = ChinaWeatherProvider.resolveCityCode(city, province);
                runOnUiThread(() -> {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_CITY, city);
                    result.putExtra(EXTRA_PROVINCE, province);
                    result.putExtra(EXTRA_CODE, code);
                    // RESULT_OK with the three extras is the only result set here; closing any
                    // other way leaves the default result.
                    setResult(RESULT_OK, result);
                    finish();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    validateButton.setEnabled(true);
                    cityList.setEnabled(true);
                    String message = error.getMessage();
                    // A null or blank exception message is replaced by a fixed "city not found"
                    // hint.
                    statusView.setText("校验失败：" + (message == null || message.trim().isEmpty()
                            ? "未找到这个城市，请检查名称" : message));
                    queryInput.requestFocus();
                });
            }
        });
    }

    private String selectedProvince() {
        Object selected = provinceSpinner.getSelectedItem();
        // Returns an empty string when the spinner has no selection, for example when the province
        // list is empty.
        return selected == null ? "" : String.valueOf(selected);
    }

    private void hideKeyboard() {
        // Any failure is swallowed, because hiding the keyboard is cosmetic and must not stop
        // validation.
        try {
            InputMethodManager manager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued lookups and interrupts the running one, so no work continues
        // after the activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }
}
