/*
 * Lets the user edit, preview and save the look of seven home-screen widget types, one type at a
 * time. Picking a type loads that type's WidgetVisualPrefs.Values into the seek bars, the
 * background spinner and the colour controls while the loading flag is set. Each control change
 * refreshes the readouts, and once a drag or selection ends the preview is rebuilt from the
 * widget's own RemoteViews with a background drawn by WidgetCanvasRenderer. Dragging or pinching
 * the preview character writes back into the position and scale bars. Save, reset and apply-to-all
 * write WidgetVisualPrefs and then call WidgetRefreshHelper.refreshAll.
 */
package com.cybevex.mikuwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevex.mikuwidget.util.CharacterBitmapRenderer;
import com.cybevex.mikuwidget.util.MikuCardMessages;
import com.cybevex.mikuwidget.util.WidgetCanvasRenderer;
import com.cybevex.mikuwidget.util.WidgetRefreshHelper;
import com.cybevex.mikuwidget.util.WidgetVisualPrefs;
import com.cybevex.mikuwidget.widget.BatteryWidgetProvider;
import com.cybevex.mikuwidget.widget.CalendarWidgetProvider;
import com.cybevex.mikuwidget.widget.ClockWidgetProvider;
import com.cybevex.mikuwidget.widget.CountdownWidgetProvider;
import com.cybevex.mikuwidget.widget.MikuCardWidgetProvider;
import com.cybevex.mikuwidget.widget.MusicWidgetProvider;

public class VisualSettingsActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the reply from the image picker
     * started in chooseBackgroundImage.
     */
    private static final int REQ_BACKGROUND_IMAGE = 4801;
    /**
     * Labels for the widget-type spinner; position i names the same widget as TYPES[i], so the two
     * arrays must keep the same length and order.
     */
    private static final String[] LABELS = {"时钟", "天气", "电量", "音乐", "日历", "倒计时", "Miku 卡片"};
    /**
     * The index is stored as backgroundMode: 0 solid, 1 image, 2 Liquid Glass, 3 transparent.
     * These are WidgetVisualPrefs' BG_* values, which updateLabels() branches on.
     */
    private static final String[] BACKGROUND_LABELS = {"纯色背景", "自选图片", "Liquid Glass（原生模糊）", "透明背景"};
    /**
     * Preference keys per widget type, picked by the type spinner's position in currentType(); the
     * apply-to-all button saves under every entry.
     */
    private static final String[] TYPES = {"clock", "weather", "battery", "music", "calendar", "countdown", "card"};

    private Spinner spinner;
    private Spinner backgroundMode;
    private EditText solidColorInput;
    private View solidColorPreview;
    private ColorWheelView colorWheel;
    private SeekBar solidValue;
    private SeekBar transparency;
    private TextView transparencyValue;
    private SeekBar uiTransparency;
    private TextView uiTransparencyValue;
    private SeekBar brightness;
    private SeekBar border;
    private SeekBar scale;
    private SeekBar posX;
    private SeekBar posY;
    private TextView brightnessValue;
    private TextView brightnessTitle;
    private TextView backgroundModeNote;
    private TextView borderValue;
    private TextView scaleValue;
    private TextView xValue;
    private TextView yValue;
    private FrameLayout preview;
    /**
     * Working solid background colour as an ARGB int. The hex field, colour wheel, swatch and
     * value bar are kept in step with it, and currentValues() saves it.
     */
    private int solidColor = Color.WHITE;
    /**
     * Background image URI string from the picker or from loaded prefs; an empty value makes
     * updateLabels show the not-yet-chosen status.
     */
    private String imageUri = "";
    /**
     * True while loadCurrent pushes stored values into the controls, so listeners fired by those
     * programmatic changes skip renderPreview and updateSolidColorViews leaves the value bar
     * alone; loadCurrent renders once at the end.
     */
    private boolean loading;
    /**
     * Rebuilt by attachGestureEditor on every preview render; the touch listener passes each event
     * to it before handling drags.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Last pointer position in the preview host's coordinates, used to turn each move event into a
     * delta.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Clip host of the current preview; applyGestureTransform does nothing until both this and
     * gestureCharacter are set.
     */
    private View previewWidget;
    private ImageView gestureCharacter;

    /**
     * Controls are not filled here directly; they are filled when the type spinner reports a
     * selection, which calls loadCurrent.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visual_settings);
        spinner = findViewById(R.id.spinner_widget_type);
        backgroundMode = findViewById(R.id.spinner_background_mode);
        solidColorInput = findViewById(R.id.et_solid_color);
        solidColorPreview = findViewById(R.id.view_solid_color_preview);
        colorWheel = findViewById(R.id.color_wheel);
        solidValue = findViewById(R.id.seek_solid_value);
        transparency = findViewById(R.id.seek_transparency);
        transparencyValue = findViewById(R.id.tv_transparency_value);
        uiTransparency = findViewById(R.id.seek_ui_transparency);
        uiTransparencyValue = findViewById(R.id.tv_ui_transparency_value);
        brightness = findViewById(R.id.seek_brightness);
        border = findViewById(R.id.seek_border_width);
        scale = findViewById(R.id.seek_character_scale);
        posX = findViewById(R.id.seek_character_x);
        posY = findViewById(R.id.seek_character_y);
        brightnessValue = findViewById(R.id.tv_brightness_value);
        brightnessTitle = findViewById(R.id.tv_brightness_title);
        backgroundModeNote = findViewById(R.id.tv_background_mode_note);
        borderValue = findViewById(R.id.tv_border_value);
        scaleValue = findViewById(R.id.tv_scale_value);
        xValue = findViewById(R.id.tv_x_value);
        yValue = findViewById(R.id.tv_y_value);
        preview = findViewById(R.id.visual_preview_container);

        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, LABELS));
        backgroundMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, BACKGROUND_LABELS));
        // Each change of widget type reloads every control from that type's stored values, so
        // unsaved edits to the previous type are dropped.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { loadCurrent(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Mode changes swap which rows are visible; during loadCurrent the render is skipped
        // because loadCurrent renders once itself.
        backgroundMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLabels();
                if (!loading) renderPreview();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Shared by the brightness, border, scale, position and both transparency bars: readouts
        // update on every step, but the full preview rebuild waits until the drag ends.
        SeekBar.OnSeekBarChangeListener commonListener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateLabels();
                // For the three character bars a user drag also moves the live character through
                // view transforms, with no re-render; progress set by the gesture code arrives
                // with fromUser false and transforms on its own.
                if (fromUser && (seekBar == scale || seekBar == posX || seekBar == posY)) applyGestureTransform();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (!loading) renderPreview();
            }
        };
        brightness.setOnSeekBarChangeListener(commonListener);
        border.setOnSeekBarChangeListener(commonListener);
        scale.setOnSeekBarChangeListener(commonListener);
        posX.setOnSeekBarChangeListener(commonListener);
        posY.setOnSeekBarChangeListener(commonListener);
        transparency.setOnSeekBarChangeListener(commonListener);
        uiTransparency.setOnSeekBarChangeListener(commonListener);
        // The value bar holds a 0–255 value; a drag hands it to the wheel and takes the wheel's
        // resulting colour as the new solid colour.
        solidValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a user drag rewrites the colour; a bar following typed text leaves it be.
                if (fromUser && colorWheel != null) {
                    colorWheel.setBrightness(progress);
                    solidColor = colorWheel.getColor();
                    updateSolidColorViews();
                    // Writing the text fires the TextWatcher below, which parses it back and,
                    // outside loading, renders the preview on each drag step; the bar update this
                    // causes comes with fromUser false, so it does not loop back here.
                    solidColorInput.setText(formatHex(solidColor));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { if (!loading) renderPreview(); }
        });
        // Wheel changes follow the same path as the value bar: the hex text is rewritten and the
        // watcher renders.
        colorWheel.setOnColorChangedListener(color -> {
            solidColor = color;
            updateSolidColorViews();
            solidColorInput.setText(formatHex(solidColor));
        });
        colorWheel.setOnInteractionEndedListener(() -> { if (!loading) renderPreview(); });
        // Text that parseHexColor rejects, such as a half-typed "#12", leaves solidColor
        // unchanged, so typing does not reset the colour midway.
        solidColorInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                String raw = s == null ? "" : s.toString().trim();
                Integer color = parseHexColor(raw);
                if (color != null) {
                    solidColor = color;
                    colorWheel.setColor(color);
                    updateSolidColorViews();
                    if (!loading) renderPreview();
                }
            }
        });
        findViewById(R.id.btn_close_visual_settings).setOnClickListener(v -> finish());
        findViewById(R.id.btn_choose_background_image).setOnClickListener(v -> chooseBackgroundImage());
        findViewById(R.id.btn_save_visual_settings).setOnClickListener(v -> saveCurrent(true));
        // Clears the stored values for the selected type only; loadCurrent then refills the
        // controls and renders before the widgets are refreshed.
        findViewById(R.id.btn_reset_visual_settings).setOnClickListener(v -> {
            WidgetVisualPrefs.reset(this, currentType());
            loadCurrent();
            WidgetRefreshHelper.refreshAll(this);
            Toast.makeText(this, "已恢复当前组件默认效果", Toast.LENGTH_SHORT).show();
        });
        // Snapshots the controls once and saves the same Values, including solidColor and
        // imageUri, under all seven type keys.
        findViewById(R.id.btn_apply_visual_all).setOnClickListener(v -> {
            WidgetVisualPrefs.Values values = currentValues();
            for (String type : TYPES) WidgetVisualPrefs.save(this, type, values);
            WidgetRefreshHelper.refreshAll(this);
            Toast.makeText(this, "当前效果已应用到全部七款组件", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Stored values use signed offsets and percentages while the bars start at zero, so each is
     * shifted here and shifted back in currentValues().
     */
    private void loadCurrent() {
        loading = true;
        WidgetVisualPrefs.Values values = WidgetVisualPrefs.load(this, currentType());
        brightness.setProgress(values.brightness);
        border.setProgress(values.borderWidth);
        // Example: stored scale 120 gives progress 70; stored x of -20 gives posX progress 30.
        scale.setProgress(values.scale - 50);
        posX.setProgress(values.x + 50);
        posY.setProgress(values.y + 50);
        backgroundMode.setSelection(values.backgroundMode);
        setSolidColor(values.solidColor);
        transparency.setProgress(values.transparency);
        uiTransparency.setProgress(values.uiTransparency);
        imageUri = values.imageUri;
        // Cleared before the final updateLabels and renderPreview so that single render sees the
        // fully loaded state.
        loading = false;
        updateLabels();
        renderPreview();
    }

    /**
     * The flag only controls the toast; the save button, the one caller in this class, passes
     * true.
     */
    private void saveCurrent(boolean notify) {
        WidgetVisualPrefs.save(this, currentType(), currentValues());
        WidgetRefreshHelper.refreshAll(this);
        renderPreview();
        if (notify) Toast.makeText(this, "已保存并刷新桌面组件", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reverses loadCurrent's shifts: scale progress 70 becomes 120 and posX progress 30 becomes
     * -20; the argument order follows the Values constructor.
     */
    private WidgetVisualPrefs.Values currentValues() {
        return new WidgetVisualPrefs.Values(brightness.getProgress(), scale.getProgress() + 50, posX.getProgress() - 50, posY.getProgress() - 50, backgroundMode.getSelectedItemPosition(), border.getProgress(), solidColor, imageUri, transparency.getProgress(), uiTransparency.getProgress());
    }

    /**
     * The clamp turns INVALID_POSITION (-1), reported when nothing is selected, into index 0, the
     * clock type.
     */
    private String currentType() {
        int index = spinner == null ? 0 : spinner.getSelectedItemPosition();
        return TYPES[Math.max(0, Math.min(TYPES.length - 1, index))];
    }

    /**
     * Refreshes every readout and shows only the rows that fit the background mode; optional rows
     * are looked up on each call and skipped when the layout lacks them.
     */
    private void updateLabels() {
        brightnessValue.setText(brightness.getProgress() + "%");
        transparencyValue.setText(transparency.getProgress() + "%");
        uiTransparencyValue.setText(uiTransparency.getProgress() + "%");
        // A zero border shows an off label instead of 0dp.
        borderValue.setText(border.getProgress() == 0 ? "关闭" : border.getProgress() + "dp");
        scaleValue.setText((scale.getProgress() + 50) + "%");
        xValue.setText((posX.getProgress() - 50) + "%");
        yValue.setText((posY.getProgress() - 50) + "%");
        TextView imageStatus = findViewById(R.id.tv_background_image_status);
        int mode = backgroundMode.getSelectedItemPosition();
        int solidVisible = mode == WidgetVisualPrefs.BG_SOLID ? View.VISIBLE : View.GONE;
        int imageVisible = mode == WidgetVisualPrefs.BG_IMAGE ? View.VISIBLE : View.GONE;
        // UI transparency is shown only in solid mode; the transparency title also switches
        // between card background and whole-widget wording for that mode.
        int uiTransparencyVisible = mode == WidgetVisualPrefs.BG_SOLID ? View.VISIBLE : View.GONE;
        View uiTransparencyRow = findViewById(R.id.row_ui_transparency);
        if (uiTransparencyRow != null) uiTransparencyRow.setVisibility(uiTransparencyVisible);
        uiTransparency.setVisibility(uiTransparencyVisible);
        TextView transparencyTitle = findViewById(R.id.tv_transparency_title);
        if (transparencyTitle != null) transparencyTitle.setText(mode == WidgetVisualPrefs.BG_SOLID ? "卡片背景透明度" : "组件整体透明度");
        View solidTitle = findViewById(R.id.tv_solid_color_title);
        if (solidTitle != null) solidTitle.setVisibility(solidVisible);
        setSolidRowsVisibility(solidVisible);
        View imageButton = findViewById(R.id.btn_choose_background_image);
        if (imageButton != null) imageButton.setVisibility(imageVisible);
        if (imageStatus != null) imageStatus.setVisibility(imageVisible);
        // The brightness bar is hidden in solid and transparent modes; in image mode it is
        // retitled as blur strength and in Liquid Glass as surface density.
        int brightnessVisible = mode == WidgetVisualPrefs.BG_SOLID || mode == WidgetVisualPrefs.BG_TRANSPARENT ? View.GONE : View.VISIBLE;
        View brightnessRow = findViewById(R.id.row_brightness);
        if (brightnessRow != null) brightnessRow.setVisibility(brightnessVisible);
        brightness.setVisibility(brightnessVisible);
        if (brightnessTitle != null) {
            brightnessTitle.setText(mode == WidgetVisualPrefs.BG_LIQUID_GLASS ? "Liquid Glass 表面浓度" : (mode == WidgetVisualPrefs.BG_IMAGE ? "背景图片模糊强度" : "背景亮度"));
        }
        if (backgroundModeNote != null) {
            if (mode == WidgetVisualPrefs.BG_LIQUID_GLASS) backgroundModeNote.setText("以启动器原生壁纸模糊为底图，叠加圆角镜片的内折射边缘、景深和微量色散；已移除装饰光带。");
            else if (mode == WidgetVisualPrefs.BG_TRANSPARENT) backgroundModeNote.setText("组件背景完全透明，仅保留人物、文字与边框；整体透明度由下方「组件整体透明度」滑块控制。");
            else if (mode == WidgetVisualPrefs.BG_IMAGE) backgroundModeNote.setText("使用自选图片作为组件背景；拖动滑块调节背景图片的高斯模糊强度。");
            else backgroundModeNote.setText("使用纯色画布；可输入十六进制颜色或从色环选择。卡片背景透明度和 UI 透明度可分别调节。");
        }
        // The status text depends only on imageUri, not on the mode.
        if (imageStatus != null) imageStatus.setText(imageUri == null || imageUri.isEmpty() ? "尚未选择图片；自选图片模式暂用内置测试纹理" : "已选择背景图片");
    }

    /**
     * Rebuilds the preview from scratch on each call: the widget's real RemoteViews get a freshly
     * drawn background, are inflated into the panel, wrapped in a clipping host, sized, and given
     * the gesture editor; a RuntimeException from inflation becomes a toast instead of a crash.
     */
    private void renderPreview() {
        if (preview == null) return;
        preview.setBackgroundColor(Color.rgb(235, 239, 243));
        RemoteViews views = createPreview(currentType());
        // The weather layout holds its character in img_weather; every other type uses
        // img_character.
        int character = "weather".equals(currentType()) ? R.id.img_weather : R.id.img_character;
        int[] size = WidgetCanvasRenderer.defaultWidgetSize(this);
        // Built from the unsaved control values, so edits appear before they are saved.
        views.setImageViewBitmap(android.R.id.background, WidgetCanvasRenderer.createBackground(this, currentType(), currentValues(), size[0], size[1]));
        views.setViewVisibility(character, View.VISIBLE);
        // Clears the old host so the panel holds a single preview; attachGestureEditor then
        // rebinds the gesture state to the new one.
        preview.removeAllViews();
        try {
            View widget = views.apply(this, preview);
            View overlay = widget.findViewById(R.id.widget_click_overlay);
            // Hidden so it cannot take the touches that the gesture listener on the host handles.
            if (overlay != null) overlay.setVisibility(View.GONE);
            WidgetVisualPrefs.applyPreviewAlpha(widget, currentType(), character, currentValues());
            // Clips the widget to the host's outline; the rounded outline itself is set later in
            // sizeAndClipPreview.
            FrameLayout clipHost = new FrameLayout(this);
            clipHost.setClipChildren(true);
            clipHost.setClipToPadding(true);
            clipHost.setClipToOutline(true);
            clipHost.addView(widget, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            preview.addView(clipHost);
            // attachGestureEditor gets the host, so drag deltas are measured against the host's
            // size.
            sizeAndClipPreview(clipHost);
            attachGestureEditor(clipHost, character);
        } catch (RuntimeException error) {
            Toast.makeText(this, "预览渲染失败：" + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fit the preview to the full available panel while preserving the real 250x110dp
     * widget aspect ratio. The clipped host carries the rounded outline used by the final card.
     */
    private void sizeAndClipPreview(final View host) {
        if (host == null || preview == null) return;
        // Posted because the panel has no width or height before layout; if it still has none, the
        // host keeps its MATCH_PARENT size.
        preview.post(new Runnable() {
            @Override public void run() {
                float density = getResources().getDisplayMetrics().density;
                int inset = Math.round(12 * density);
                int availableW = Math.max(0, preview.getWidth() - inset * 2);
                int availableH = Math.max(0, preview.getHeight() - inset * 2);
                if (availableW <= 0 || availableH <= 0) return;
                // Example: a 600x400 px area has ratio 1.5, below 2.27, so width stays 600 and
                // height is 264; a 1000x300 area is wider than the ratio, so height is 300 and
                // width is 682.
                float ratio = 250f / 110f;
                int widgetW = availableW;
                int widgetH = Math.round(widgetW / ratio);
                if ((float) availableW / availableH > ratio) {
                    widgetH = availableH;
                    widgetW = Math.round(widgetH * ratio);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widgetW, widgetH, Gravity.CENTER);
                host.setLayoutParams(params);
                if (host instanceof ViewGroup) {
                    ((ViewGroup) host).setClipChildren(true);
                    ((ViewGroup) host).setClipToPadding(true);
                }
                host.setClipToOutline(true);
                // Corner radius grows by 26 px per 250 px of width with an 8 px floor: width 682
                // gives about 70.9 px.
                final float radius = Math.max(8f, widgetW * 26f / 250f);
                host.setOutlineProvider(new ViewOutlineProvider() {
                    @Override public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                host.invalidateOutline();
            }
        });
    }

    /**
     * Binds the new host and its character, sets the character image, and installs one touch
     * listener that handles pinch-to-scale and one-finger drag; both write into the bars and then
     * call applyGestureTransform.
     */
    private void attachGestureEditor(View widget, int characterId) {
        previewWidget = widget;
        gestureCharacter = widget.findViewById(characterId);
        if (gestureCharacter == null) return;
        gestureCharacter.setVisibility(View.VISIBLE);
        // The card type shows the character for the card widget's current index; every other type
        // uses its own fixed drawable.
        int character = "card".equals(currentType())
                ? MikuCardMessages.characterDrawable(MikuCardWidgetProvider.currentIndex(this))
                : CharacterBitmapRenderer.drawableFor(currentType());
        gestureCharacter.setImageResource(character);
        gestureCharacter.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                int current = scale.getProgress() + 50;
                // Example: progress 50 means 100%; a pinch factor of 1.5 gives 150, kept within
                // 50–400, so progress becomes 100.
                int next = clamp(Math.round(current * detector.getScaleFactor()), 50, 400);
                scale.setProgress(next - 50);
                applyGestureTransform();
                return true;
            }
        });
        widget.setOnTouchListener((v, event) -> {
            // The detector sees every event first, so isInProgress is current when the move branch
            // checks it.
            scaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                ViewParent touchParent = v.getParent();
                // Keeps scrolling parents from taking over the drag; the claim is released on up
                // or cancel.
                if (touchParent != null) touchParent.requestDisallowInterceptTouchEvent(true);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE
                    && event.getPointerCount() == 1
                    && !scaleDetector.isInProgress()) {
                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;
                if (v.getWidth() > 0 && v.getHeight() > 0) {
                    // The drag is turned into percentage points of the host size: 40 px across a
                    // 400 px-wide host adds 10 to x.
                    int nextX = clamp(posX.getProgress() - 50 + Math.round(dx * 100f / v.getWidth()), -50, 300);
                    int nextY = clamp(posY.getProgress() - 50 + Math.round(100f * dy / v.getHeight()), -50, 300);
                    posX.setProgress(nextX + 50);
                    posY.setProgress(nextY + 50);
                    applyGestureTransform();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
            } else if (action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // When the first pointer lifts while another stays down, the position comes from
                // index 1, so the next move's delta does not jump; otherwise index 0 is read.
                int staying = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(staying);
                lastTouchY = event.getY(staying);
                ViewParent touchParent = v.getParent();
                if (touchParent != null) touchParent.requestDisallowInterceptTouchEvent(false);
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        });
        // Posted so the character and host have measured sizes when pivots and translations are
        // computed.
        gestureCharacter.post(this::applyGestureTransform);
    }

    /**
     * Maps the bars onto view properties without re-rendering: scale progress 50 gives factor 1.0,
     * and translation is (offset/100 − 0.5) times the host size, so offset 50 gives 0 and offset 0
     * moves left by half the host width.
     */
    private void applyGestureTransform() {
        if (gestureCharacter == null || previewWidget == null) return;
        float scaleFactor = (scale.getProgress() + 50) / 100f;
        float offsetX = posX.getProgress() - 50;
        float offsetY = posY.getProgress() - 50;
        // Pivot at the centre so scaling grows the character around its middle.
        gestureCharacter.setPivotX(gestureCharacter.getWidth() / 2f);
        gestureCharacter.setPivotY(gestureCharacter.getHeight() / 2f);
        gestureCharacter.setScaleX(scaleFactor);
        gestureCharacter.setScaleY(scaleFactor);
        gestureCharacter.setTranslationX((offsetX / 100f - 0.5f) * previewWidget.getWidth());
        gestureCharacter.setTranslationY((offsetY / 100f - 0.5f) * previewWidget.getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The persistable-grant flag lets onActivityResult take a lasting read permission on the
     * chosen URI.
     */
    private void chooseBackgroundImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQ_BACKGROUND_IMAGE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_BACKGROUND_IMAGE || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        // A failed grant is ignored; the URI is still stored.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) { }
        // Kept only in memory until the user saves.
        imageUri = uri.toString();
        // Picking an image while in solid mode switches to image mode; any other mode is kept.
        if (backgroundMode.getSelectedItemPosition() == WidgetVisualPrefs.BG_SOLID) backgroundMode.setSelection(WidgetVisualPrefs.BG_IMAGE);
        updateLabels();
        renderPreview();
    }

    /**
     * Used by loadCurrent: setting the text fires the watcher, which skips rendering while
     * loading. The value bar is set here directly because updateSolidColorViews skips it during
     * loading.
     */
    private void setSolidColor(int color) {
        solidColor = color;
        solidColorInput.setText(formatHex(color));
        updateSolidColorViews();
        if (solidValue != null) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Example: #808080 has HSV value of about 0.502, giving progress 128.
            solidValue.setProgress(clamp(Math.round(hsv[2] * 255f), 0, 255));
        }
    }

    /**
     * Outside loading the value bar follows the colour's HSV value; during loading setSolidColor
     * sets it instead.
     */
    private void updateSolidColorViews() {
        if (solidColorPreview != null) solidColorPreview.setBackgroundColor(solidColor);
        if (colorWheel != null) colorWheel.setColor(solidColor);
        if (solidValue != null && !loading) {
            float[] hsv = new float[3];
            Color.colorToHSV(solidColor, hsv);
            solidValue.setProgress(clamp(Math.round(hsv[2] * 255f), 0, 255));
        }
    }

    private void setSolidRowsVisibility(int visibility) {
        View title = findViewById(R.id.tv_solid_color_title);
        if (title != null) title.setVisibility(visibility);
        if (solidColorInput != null) solidColorInput.setVisibility(visibility);
        if (solidColorPreview != null) solidColorPreview.setVisibility(visibility);
        if (colorWheel != null) colorWheel.setVisibility(visibility);
        if (solidValue != null) solidValue.setVisibility(visibility);
        View valueTitle = findViewById(R.id.tv_solid_value_title);
        if (valueTitle != null) valueTitle.setVisibility(visibility);
    }

    /**
     * Accepts "rgb(r,g,b)", "r,g,b", "RRGGBB" or "AARRGGBB" with or without '#'. Examples:
     * "rgb(255, 0, 10)" gives 0xFFFF000A, "#33AA00" becomes "FF33AA00", "300,0,0" has red clamped
     * to 255; anything else returns null.
     */
    private static Integer parseHexColor(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.startsWith("rgb(") && value.endsWith(")")) {
            value = value.substring(4, value.length() - 1);
        }
        // After the "rgb(" strip, text still starting with "rgb", such as "rgba(...)", skips this
        // branch and then fails the hex length check.
        if (!value.toLowerCase().startsWith("rgb") && value.contains(",")) {
            String[] parts = value.split(",");
            // A comma list without exactly three parts falls through to the hex parse, which
            // rejects it because the commas remain.
            if (parts.length == 3) {
                try {
                    int red = clamp(Integer.parseInt(parts[0].trim()), 0, 255);
                    int green = clamp(Integer.parseInt(parts[1].trim()), 0, 255);
                    int blue = clamp(Integer.parseInt(parts[2].trim()), 0, 255);
                    return 0xFF000000 | (red << 16) | (green << 8) | blue;
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        // Removes every '#', so "##33AA00" also parses.
        String clean = value.replace("#", "");
        if (clean.length() == 6) clean = "FF" + clean;
        if (clean.length() != 8) return null;
        try {
            long parsed = Long.parseLong(clean, 16);
            // Eight hex digits always fit, so this rejects only a sign such as "-FFFFFFF", which
            // parses to a negative number.
            if (parsed < 0L || parsed > 0xFFFFFFFFL) return null;
            // The cast keeps the low 32 bits, so 0xFF33AA00 becomes the usual negative ARGB int.
            return (int) parsed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Pads to eight digits and drops the alpha byte: 0xFF33AA00 gives "#33AA00", and parsing that
     * text back always yields an opaque colour.
     */
    private static String formatHex(int color) {
        String hex = Integer.toHexString(color).toUpperCase();
        while (hex.length() < 8) hex = "0" + hex;
        return "#" + hex.substring(2);
    }

    /**
     * Each type gets its provider's RemoteViews under a fixed number; any other type, weather
     * included, falls back to the inline weather layout.
     */
    private RemoteViews createPreview(String type) {
        if ("clock".equals(type)) return ClockWidgetProvider.createRemoteViews(this, 9300);
        if ("battery".equals(type)) return BatteryWidgetProvider.createRemoteViews(this, 9301);
        if ("music".equals(type)) return MusicWidgetProvider.createRemoteViews(this, 9302);
        if ("calendar".equals(type)) return CalendarWidgetProvider.createRemoteViews(this, 9303);
        if ("countdown".equals(type)) return CountdownWidgetProvider.createRemoteViews(this, 9304);
        if ("card".equals(type)) return MikuCardWidgetProvider.createRemoteViews(this, 9305);
        // The weather preview is filled with fixed sample city, temperature and detail text plus
        // the weather drawable, not live data.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_weather);
        views.setTextViewText(R.id.tv_city, "上海市");
        views.setTextViewText(R.id.tv_temp, "26°");
        views.setTextViewText(R.id.tv_condition, "晴");
        views.setTextViewText(R.id.tv_details, "最高 30°  ·  最低 21°  ·  湿度 55%");
        views.setTextViewText(R.id.tv_source, "数据：设置预览");
        views.setImageViewResource(R.id.img_weather, R.drawable.miku_weather_2d_v1);
        return views;
    }
}
