/*
 * Shows a full-screen weather detail page. Cached weather is rendered on create and on every
 * resume. A refresh fetches on a single background thread, passes the data to
 * WidgetRenderer.renderAll, then renders on the UI thread. render fills the text fields, forecast
 * rows, background, character art and scene effect view from one WeatherData. A preview mode swaps
 * in fixed artwork for a chosen scene and sets previewing so onResume leaves it alone; picking the
 * first dialog entry or a successful refresh clears it. Scrolling blurs the background and
 * character image in proportion to scroll distance on Android 12 and newer.
 */
package com.cybevex.mikuwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevex.mikuwidget.api.WeatherRepository;
import com.cybevex.mikuwidget.model.DailyForecast;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.util.MikuWeatherArtMapper;
import com.cybevex.mikuwidget.util.WeatherCache;
import com.cybevex.mikuwidget.util.WeatherIconMapper;
import com.cybevex.mikuwidget.widget.WidgetRenderer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeatherDetailActivity extends Activity {

    /**
     * One worker thread, so a forecast-only fetch and a full refresh queued together run one after
     * the other, never at the same time; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView status;
    /**
     * Last data shown from the cache or a fetch; stays null when the cache is empty and no fetch
     * has finished yet.
     */
    private WeatherData cached;
    // 预览模式下不被 onResume 重新加载覆盖
    private boolean previewing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_detail);

        View anchor = findViewById(R.id.top_inset_anchor);
        View header = findViewById(R.id.header_bar);
        // Sets the header's top padding to the status bar or cutout inset plus 4dp, e.g. a 72px
        // inset at density 3 gives 84px. The insets are returned unchanged.
        anchor.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout()
            );
            header.setPadding(
                    header.getPaddingLeft(),
                    bars.top + dp(4),
                    header.getPaddingRight(),
                    header.getPaddingBottom()
            );
            return insets;
        });

        Space spaceTop = findViewById(R.id.space_top);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Top spacer is half the screen height in pixels, e.g. 1200px on a 2400px-tall display, so
        // the content starts mid-screen and the art above shows before any scroll.
        spaceTop.getLayoutParams().height = screenHeight / 2;
        spaceTop.requestLayout();

        ScrollView sv = findViewById(R.id.scroll_weather);
        sv.setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) ->
                updateScrollEffects(scrollY));

        status = findViewById(R.id.tv_detail_status);

        findViewById(R.id.btn_close_weather_detail).setOnClickListener(v -> finish());
        findViewById(R.id.btn_refresh_weather_detail).setOnClickListener(v -> refreshWeather());
        findViewById(R.id.btn_open_weather_settings).setOnClickListener(v ->
                startActivity(new Intent(this, WeatherSettingsActivity.class)));
        findViewById(R.id.btn_weather_preview).setOnClickListener(v -> showScenePreview());

        // With no cache, cached stays null, so the forecast-only fetch below is skipped and
        // refreshWeather alone loads everything.
        cached = WeatherCache.load(this);
        if (cached != null) {
            render(cached);
        } else {
            refreshWeather();
        }

        // 缓存缺少预报时补拉未来 forecast
        if (cached != null && cached.forecast.isEmpty()) {
            refreshForecastOnly();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first start the cache is loaded and rendered a
        // second time; later resumes show whatever the cache holds by then.
        if (!previewing) {
            cached = WeatherCache.load(this);
            if (cached != null) render(cached);
        }
    }

    private void updateScrollEffects(int scrollY) {
        int blurDistance = dp(260);
        // Maps scroll to a 0..1 fraction over 260dp, e.g. density 3 gives 780px, so scrollY 390
        // gives t 0.5, a background radius of 12 and a character radius of 11; past 780px it stays
        // at the maximum.
        float t = Math.max(0f, Math.min(1f, (float) scrollY / blurDistance));

        applyBlur(findViewById(R.id.img_weather_bg), t * 24f);

        ImageView charImg = findViewById(R.id.img_weather_char);
        // The character image is blurred only after it has been laid out with a non-zero height.
        if (charImg != null && charImg.getHeight() > 0) {
            applyBlur(charImg, t * 22f);
        }
    }

    private void applyBlur(View v, float radius) {
        if (v == null) return;
        // RenderEffect exists only from API 31 (S), so older devices get no blur at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Radii under 0.5 remove the effect instead of building a near-zero blur, so at the top of
        // the scroll both views are unfiltered.
        if (radius < 0.5f) {
            v.setRenderEffect(null);
        } else {
            v.setRenderEffect(
                    RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            );
        }
    }

    /** 单独拉 forecast，不动主天气 */
    private void refreshForecastOnly() {
        // On failure nothing is shown and the forecast area keeps its current rows or hint; on
        // success the rows are rebuilt on the UI thread, since renderForecast touches views.
        executor.execute(() -> {
            try {
                List<DailyForecast> fc = WeatherRepository.fetchForecastOnly(getApplicationContext());
                runOnUiThread(() -> renderForecast(fc));
            } catch (Exception ignored) {
                // 静默失败
            }
        });
    }

    private void refreshWeather() {
        // Status text is set on the UI thread before the fetch is queued.
        status.setText("正在获取最新天气…");
        executor.execute(() -> {
            try {
                WeatherData data = WeatherRepository.fetch(
                        getApplicationContext(), true);
                // Widgets are updated on the worker thread before the activity's own views are
                // rendered.
                WidgetRenderer.renderAll(getApplicationContext(), data);
                runOnUiThread(() -> {
                    // A successful refresh also ends preview mode, replacing preview art and
                    // placeholders with live data.
                    cached = data;
                    previewing = false;
                    render(data);
                    Toast.makeText(WeatherDetailActivity.this, "天气已更新", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                // safe falls back to a generic message when the exception has no text.
                runOnUiThread(() -> status.setText("更新失败：" + safe(e)));
            }
        });
    }

    /** 预览天气场景；只改界面，不影响缓存 */
    private void showScenePreview() {
        // Each entry's position is the index applyScenePreview switches on, with 0 meaning restore
        // live weather, so the order here must match the cases there.
        final String[] names = {
                "恢复实时天气",
                "晴天 · 白天",
                "晴天 · 夜晚",
                "多云",
                "阴天",
                "小雨",
                "暴雨",
                "降雪",
                "大风",
                "浓雾"
        };
        new AlertDialog.Builder(this)
                .setTitle("预览天气效果")
                .setItems(names, (d, which) -> applyScenePreview(which))
                .show();
    }

    private void applyScenePreview(int idx) {
        if (idx == 0) {
            // 恢复真实天气
            previewing = false;
            // Restores from the cache rather than a network fetch; only an empty cache triggers
            // refreshWeather.
            cached = WeatherCache.load(this);
            if (cached != null) {
                render(cached);
            } else {
                refreshWeather();
            }
            return;
        }

        // Set before any view changes so that a resume while previewing does not re-render cached
        // data over the preview.
        previewing = true;
        // 预览固定使用 2D 立绘
        int miku2DRes;
        int bgRes;
        int scene;
        boolean night;
        int phase;
        switch (idx) {
            case 1: // 晴天·白天
                scene = WeatherSceneView.SCENE_SUNNY;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_sunny_day;
                miku2DRes = R.drawable.miku_weather_sunny_2d_v1;
                break;
            case 2: // 晴天·夜晚
                scene = WeatherSceneView.SCENE_CLEAR_NIGHT;
                night = true; phase = WeatherSceneView.PHASE_NIGHT;
                bgRes = R.drawable.weather_bg_clear_night;
                miku2DRes = R.drawable.miku_weather_clear_night_2d_v1;
                break;
            case 3: // 多云
                scene = WeatherSceneView.SCENE_CLOUD;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_cloudy;
                miku2DRes = R.drawable.miku_weather_cloudy_2d_v1;
                break;
            // Overcast uses the same scene, background and art as cloudy, so entries 3 and 4 look
            // identical.
            case 4: // 阴天
                scene = WeatherSceneView.SCENE_CLOUD;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_cloudy;
                miku2DRes = R.drawable.miku_weather_cloudy_2d_v1;
                break;
            case 5: // 小雨
                scene = WeatherSceneView.SCENE_RAIN;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_rain;
                miku2DRes = R.drawable.miku_weather_2d_v1;
                break;
            case 6: // 暴雨
                scene = WeatherSceneView.SCENE_STORM;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_storm;
                miku2DRes = R.drawable.miku_weather_storm_2d_v1;
                break;
            case 7: // 降雪
                scene = WeatherSceneView.SCENE_SNOW;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_snow;
                miku2DRes = R.drawable.miku_weather_snow_2d_v1;
                break;
            case 8: // 大风
                scene = WeatherSceneView.SCENE_WIND;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_wind;
                miku2DRes = R.drawable.miku_weather_wind_2d_v1;
                break;
            case 9: // 浓雾
                scene = WeatherSceneView.SCENE_FOG;
                night = false; phase = WeatherSceneView.PHASE_DAY;
                bgRes = R.drawable.weather_bg_fog;
                miku2DRes = R.drawable.miku_weather_fog_2d_v1;
                break;
            default:
                return;
        }

        // 设置一段预览文案
        status.setText("预览中 · 点击右上角「预览天气」→「恢复实时天气」");

        // 替换底图
        ImageView bgImg = findViewById(R.id.img_weather_bg);
        if (bgImg != null) bgImg.setImageResource(bgRes);

        // 替换初音立绘为对应 2D 图片
        ImageView charImg = findViewById(R.id.img_weather_char);
        if (charImg != null) charImg.setImageResource(miku2DRes);

        // 同步到 WeatherSceneView 特效
        WeatherSceneView scv = findViewById(R.id.weather_scene);
        // The preview passes its fixed scene, night flag and phase straight in, instead of
        // deriving them from data and the clock as render does.
        if (scv != null) scv.setScene(scene, night, phase);

        TextView city = findViewById(R.id.tv_detail_city);
        // Only city, temperature and condition get placeholders; high/low, humidity, wind, source,
        // update time and forecast rows keep the last live values.
        if (city != null) city.setText("天气预览");
        TextView temp = findViewById(R.id.tv_detail_temperature);
        if (temp != null) temp.setText("--°");
        TextView cond = findViewById(R.id.tv_detail_condition);
        if (cond != null) cond.setText("预览模式");
    }

    /**
     * Blank or null fields become placeholders, e.g. a null temperature shows as "--°" and a null
     * humidity as "--%".
     */
    private void render(WeatherData data) {
        setText(R.id.tv_detail_city, empty(data.city) ? "Miku 天气" : data.city);
        setText(R.id.tv_detail_temperature, (empty(data.temperature) ? "--" : data.temperature) + "°");
        setText(R.id.tv_detail_condition, empty(data.condition) ? "未知" : data.condition);
        setText(R.id.tv_detail_high_low, "最高 " + value(data.tempHigh) + "°  ·  最低 " + value(data.tempLow) + "°");
        setText(R.id.tv_detail_humidity, "湿度  " + value(data.humidity) + "%");
        setText(R.id.tv_detail_wind, "风况  " + (!empty(data.wind) ? data.wind : "--"));
        setText(R.id.tv_detail_source, "数据源  " + (empty(data.source) ? "准备中" : data.source));
        setText(R.id.tv_detail_update_time, "更新时间  " + (empty(data.updateTime) ? "刚刚" : data.updateTime));
        // fromCache picks which status line is shown.
        status.setText(data.fromCache ? "当前显示缓存数据，可点击刷新" : "已显示最新天气");

        renderForecast(data.forecast);

        // 同步更新背景 + 立绘
        boolean isNight = WeatherIconMapper.isNightNow();
        int bgRes = MikuWeatherArtMapper.mapBackground(
                data.conditionCode, data.condition, data.wind, isNight);
        int miku2DRes = MikuWeatherArtMapper.map(
                data.conditionCode, data.condition, data.wind, isNight);
        ImageView bgImg = findViewById(R.id.img_weather_bg);
        if (bgImg != null) bgImg.setImageResource(bgRes);
        ImageView charImg = findViewById(R.id.img_weather_char);
        if (charImg != null) charImg.setImageResource(miku2DRes);

        // 装饰层：天气场景动效
        WeatherSceneView scv = findViewById(R.id.weather_scene);
        if (scv != null) {
            scv.setScene(
                    WeatherSceneView.resolveScene(data, isNight),
                    isNight,
                    WeatherSceneView.dayPhaseNow()
            );
        }
    }

    private void renderForecast(List<DailyForecast> list) {
        LinearLayout container = findViewById(R.id.forecast_container);
        if (container == null) return;
        // Cleared on every call so repeated renders do not stack rows; a null or empty list leaves
        // just one hint line.
        container.removeAllViews();

        if (list == null || list.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("暂无未来预报，可点击「刷新天气」");
            hint.setTextColor(0xFFBFD2D6);
            hint.setTextSize(13f);
            hint.setPadding(0, dp(8), 0, dp(8));
            container.addView(hint);
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        boolean isNight = WeatherIconMapper.isNightNow();
        // A row shows the day's label, or its date when the label is blank.
        for (DailyForecast f : list) {
            View row = inflater.inflate(R.layout.item_forecast, container, false);
            ((TextView) row.findViewById(R.id.fc_label)).setText(empty(f.label) ? f.date : f.label);
            ((TextView) row.findViewById(R.id.fc_condition)).setText(empty(f.condition) ? "未知" : f.condition);
            ((TextView) row.findViewById(R.id.fc_temp))
                    .setText(value(f.tempHigh) + "° / " + value(f.tempLow) + "°");
            // 按天气状况显示图标
            ImageView icon = row.findViewById(R.id.fc_icon);
            // The icon is picked from the condition text alone; the code and wind arguments are
            // passed as empty strings.
            icon.setImageResource(WeatherIconMapper.map("", f.condition, "", isNight));
            container.addView(row);
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    protected void onDestroy() {
        // Drops queued fetches and interrupts a running one when the activity goes away.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Whitespace-only strings count as empty, so " " also gets a placeholder.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String value(String value) {
        return empty(value) ? "--" : value;
    }

    private int dp(int value) {
        // Converts dp to whole pixels, rounding, e.g. 4dp at density 2.75 is 11px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String safe(Exception e) {
        // Gives the exception's message, or the generic text for a null exception or a blank
        // message.
        return e == null || empty(e.getMessage()) ? "未知错误" : e.getMessage();
    }
}
