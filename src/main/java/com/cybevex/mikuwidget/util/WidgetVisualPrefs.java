/*
 * Persists per-widget-type look settings (brightness, scale, offset, background mode, border,
 * colour, image, transparency) in one private SharedPreferences file and turns them into
 * RemoteViews changes. Every key is the type string plus a field suffix, so all instances of one
 * widget type share a single set of values. load fills gaps with the DEFAULT_ constants, and save
 * clamps each stored number into its range. The apply overloads all funnel into one method, which
 * renders a background bitmap through WidgetCanvasRenderer, hides the layout's own character view
 * and then dims the type's text and control views. applyPreviewAlpha does the same dimming on
 * ordinary in-app Views.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.cybevex.mikuwidget.R;

public final class WidgetVisualPrefs {
    public static final String TYPE_WEATHER = "weather";
    public static final String TYPE_CLOCK = "clock";
    public static final String TYPE_BATTERY = "battery";
    public static final String TYPE_MUSIC = "music";
    public static final String TYPE_CALENDAR = "calendar";
    public static final String TYPE_COUNTDOWN = "countdown";
    public static final String TYPE_CARD = "card";
    /**
     * Default offsets are used when a type has never been saved; save keeps stored offsets within
     * -50 to 300.
     */
    public static final int DEFAULT_X = 76;
    public static final int DEFAULT_Y = 50;
    /**
     * These are the background modes; save clamps the stored mode to BG_SOLID..BG_TRANSPARENT, so
     * only these four values are ever written.
     */
    public static final int BG_SOLID = 0;
    public static final int BG_IMAGE = 1;
    public static final int BG_LIQUID_GLASS = 2;
    public static final int BG_TRANSPARENT = 3;
    public static final int DEFAULT_SOLID_COLOR = 0xFFFFFFFF;
    /**
     * Transparencies are percentages where 100 means fully opaque content; applyContentAlpha adds
     * nothing at 100.
     */
    public static final int DEFAULT_TRANSPARENCY = 100;
    public static final int DEFAULT_UI_TRANSPARENCY = 100;

    /**
     * The field-name suffixes below are joined to a type by key(); for example "weather" with
     * SCALE gives "weather_scale".
     */
    private static final String PREFS = "widget_visual_settings";
    private static final String BRIGHTNESS = "brightness";
    private static final String SCALE = "scale";
    private static final String MODE = "background_mode";
    private static final String BORDER = "border_width";
    private static final String COLOR = "solid_color";
    private static final String IMAGE = "image_uri";
    private static final String TRANSPARENCY = "transparency";
    private static final String UI_TRANSPARENCY = "ui_transparency";
    private static final String X = "x";
    private static final String Y = "y";

    public static final int DEFAULT_BACKGROUND_MODE = BG_TRANSPARENT;
    public static final int DEFAULT_BRIGHTNESS = 55;
    public static final int DEFAULT_SCALE = 100;
    public static final int DEFAULT_BORDER = 1;

    private WidgetVisualPrefs() { }

    /**
     * Reads each field for the type and falls back to the matching default when it is absent.
     * Numbers are not range-checked here except the two transparencies, which the Values
     * constructor clamps to 0..100. An image that was never saved comes back as "".
     */
    public static Values load(Context context, String type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Values(prefs.getInt(key(type, BRIGHTNESS), DEFAULT_BRIGHTNESS),
                prefs.getInt(key(type, SCALE), DEFAULT_SCALE),
                prefs.getInt(key(type, X), DEFAULT_X),
                prefs.getInt(key(type, Y), DEFAULT_Y),
                prefs.getInt(key(type, MODE), DEFAULT_BACKGROUND_MODE),
                prefs.getInt(key(type, BORDER), DEFAULT_BORDER),
                prefs.getInt(key(type, COLOR), DEFAULT_SOLID_COLOR),
                prefs.getString(key(type, IMAGE), ""),
                prefs.getInt(key(type, TRANSPARENCY), DEFAULT_TRANSPARENCY),
                prefs.getInt(key(type, UI_TRANSPARENCY), DEFAULT_UI_TRANSPARENCY));
    }

    /**
     * Writes all fields through one editor. Each number is clamped first, so scale 450 is stored
     * as 400 and x -80 as -50. solidColor is written as given, since any ARGB int is accepted, and
     * a null image is stored as "".
     */
    public static void save(Context context, String type, Values values) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(key(type, BRIGHTNESS), clamp(values.brightness, 0, 100))
                .putInt(key(type, SCALE), clamp(values.scale, 50, 400))
                .putInt(key(type, X), clamp(values.x, -50, 300))
                .putInt(key(type, Y), clamp(values.y, -50, 300))
                .putInt(key(type, MODE), clamp(values.backgroundMode, BG_SOLID, BG_TRANSPARENT))
                .putInt(key(type, BORDER), clamp(values.borderWidth, 0, 12))
                .putInt(key(type, COLOR), values.solidColor)
                .putString(key(type, IMAGE), values.imageUri == null ? "" : values.imageUri)
                .putInt(key(type, TRANSPARENCY), clamp(values.transparency, 0, 100))
                .putInt(key(type, UI_TRANSPARENCY), clamp(values.uiTransparency, 0, 100))
                .apply();
    }

    /**
     * Restores the defaults for one type. It uses the eight-argument constructor, so transparency
     * and UI transparency also fall back to 100.
     */
    public static void reset(Context context, String type) {
        save(context, type, new Values(DEFAULT_BRIGHTNESS, DEFAULT_SCALE, DEFAULT_X, DEFAULT_Y,
                DEFAULT_BACKGROUND_MODE, DEFAULT_BORDER, DEFAULT_SOLID_COLOR, ""));
    }

    /**
     * In the convenience overloads, missing values come from load(), a missing drawable from
     * CharacterBitmapRenderer.drawableFor(type), and a missing widget id becomes -1.
     */
    public static void apply(Context context, RemoteViews views, String type, int characterViewId) {
        apply(context, views, type, characterViewId, load(context, type),
                CharacterBitmapRenderer.drawableFor(type), -1);
    }

    public static void apply(Context context, RemoteViews views, String type, int characterViewId, int widgetId) {
        apply(context, views, type, characterViewId, load(context, type),
                CharacterBitmapRenderer.drawableFor(type), widgetId);
    }

    public static void apply(Context context, RemoteViews views, String type,
                              int characterViewId, Values values) {
        apply(context, views, type, characterViewId, values,
                CharacterBitmapRenderer.drawableFor(type), -1);
    }

    public static void apply(Context context, RemoteViews views, String type,
                              int characterViewId, Values values, int characterDrawableRes) {
        apply(context, views, type, characterViewId, values, characterDrawableRes, -1);
    }

    /**
     * This is the full form. The rendered bitmap goes into the view with id
     * android.R.id.background, and the character drawable id is handed to the renderer while the
     * layout's separate view at characterViewId is set GONE. Dimming runs last and touches only
     * the type's content ids, never the background.
     */
    public static void apply(Context context, RemoteViews views, String type,
                              int characterViewId, Values values, int characterDrawableRes, int widgetId) {
        Bitmap canvas = WidgetCanvasRenderer.create(
                context, type, characterDrawableRes, values, widgetId);
        views.setImageViewBitmap(android.R.id.background, canvas);
        views.setViewVisibility(characterViewId, View.GONE);
        applyContentAlpha(views, type, values);
    }

    private static void applyContentAlpha(RemoteViews views, String type, Values values) {
        // Solid backgrounds use the separate UI transparency for content, and every other mode
        // reuses the card transparency. For example, transparency 60 in image mode dims the text
        // to alpha 0.6.
        int contentAlpha = values.backgroundMode == BG_SOLID
                ? values.uiTransparency : values.transparency;
        // At full opacity no setFloat actions are added, so the layout's own alpha stays
        // untouched.
        if (contentAlpha >= 100) return;
        float alpha = contentAlpha / 100f;
        for (int id : textIdsFor(type)) {
            if (id != 0) {
                // Each call is wrapped on its own, so one view that rejects setAlpha does not stop
                // the rest from being dimmed.
                try {
                    views.setFloat(id, "setAlpha", alpha);
                } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * This is the preview counterpart for an inflated View tree. The background view always takes
     * transparency as its alpha, while the character and text views take the content alpha chosen
     * as in applyContentAlpha. Unlike the RemoteViews path, it also sets 1.0 at 100 percent, which
     * restores opacity on a reused view. Views that are not found are skipped.
     */
    public static void applyPreviewAlpha(View root, String type, int characterId, Values values) {
        float cardAlpha = values.transparency / 100f;
        int contentAlphaPercent = values.backgroundMode == BG_SOLID
                ? values.uiTransparency : values.transparency;
        float contentAlpha = contentAlphaPercent / 100f;
        View background = root.findViewById(android.R.id.background);
        if (background != null) background.setAlpha(cardAlpha);
        View character = root.findViewById(characterId);
        if (character != null) character.setAlpha(contentAlpha);
        for (int id : textIdsFor(type)) {
            View view = root.findViewById(id);
            if (view != null) view.setAlpha(contentAlpha);
        }
    }

    /**
     * Lists the views that fade with the content for each type, including buttons and the progress
     * bar. An unknown or null type matches no branch and gets an empty array, so nothing is
     * dimmed.
     */
    private static int[] textIdsFor(String type) {
        if (TYPE_WEATHER.equals(type)) {
            return new int[] {
                    R.id.tv_city,
                    R.id.tv_temp,
                    R.id.tv_condition,
                    R.id.tv_details,
                    R.id.tv_source,
                    R.id.btn_refresh
            };
        }
        if (TYPE_CLOCK.equals(type)) {
            return new int[] {
                    R.id.tv_clock_label,
                    R.id.tv_clock_time,
                    R.id.tv_clock_date
            };
        }
        if (TYPE_BATTERY.equals(type)) {
            return new int[] {
                    R.id.tv_battery_label,
                    R.id.tv_battery_percent,
                    R.id.tv_battery_status,
                    R.id.tv_battery_symbol,
                    R.id.progress_battery
            };
        }
        if (TYPE_MUSIC.equals(type)) {
            return new int[] {
                    R.id.tv_music_label,
                    R.id.tv_music_title,
                    R.id.tv_music_note,
                    R.id.btn_music_previous,
                    R.id.btn_music_play_pause,
                    R.id.btn_music_next
            };
        }
        if (TYPE_CALENDAR.equals(type)) {
            return new int[] {
                    R.id.tv_calendar_day,
                    R.id.tv_calendar_month,
                    R.id.tv_calendar_week,
                    R.id.tv_calendar_note
            };
        }
        if (TYPE_COUNTDOWN.equals(type)) {
            return new int[] {
                    R.id.tv_countdown_title,
                    R.id.tv_countdown_days,
                    R.id.tv_countdown_unit,
                    R.id.tv_countdown_date
            };
        }
        if (TYPE_CARD.equals(type)) {
            return new int[] {
                    R.id.tv_miku_label,
                    R.id.tv_miku_quote,
                    R.id.tv_miku_note
            };
        }
        return new int[0];
    }

    private static String key(String type, String field) {
        return type + "_" + field;
    }

    /**
     * Math.min caps at max first, then Math.max lifts to min. For example, clamp(450, 50, 400) is
     * 400 and clamp(-80, -50, 300) is -50; this assumes min <= max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * An immutable snapshot of one type's settings, passed from load to the renderer and to save.
     */
    public static final class Values {
        public final int brightness;
        public final int scale;
        public final int x;
        public final int y;
        public final int backgroundMode;
        public final int borderWidth;
        public final int solidColor;
        public final String imageUri;
        public final int transparency;
        public final int uiTransparency;

        /**
         * The four-value form keeps every other field at its default.
         */
        public Values(int brightness, int scale, int x, int y) {
            this(brightness, scale, x, y, DEFAULT_BACKGROUND_MODE, DEFAULT_BORDER,
                    DEFAULT_SOLID_COLOR, "", DEFAULT_TRANSPARENCY);
        }

        public Values(int brightness, int scale, int x, int y,
                      int backgroundMode, int borderWidth, int solidColor, String imageUri) {
            this(brightness, scale, x, y, backgroundMode, borderWidth, solidColor, imageUri,
                    DEFAULT_TRANSPARENCY, DEFAULT_UI_TRANSPARENCY);
        }

        public Values(int brightness, int scale, int x, int y,
                      int backgroundMode, int borderWidth, int solidColor, String imageUri,
                      int transparency) {
            this(brightness, scale, x, y, backgroundMode, borderWidth, solidColor, imageUri,
                    transparency, DEFAULT_UI_TRANSPARENCY);
        }

        public Values(int brightness, int scale, int x, int y,
                      int backgroundMode, int borderWidth, int solidColor, String imageUri,
                      int transparency, int uiTransparency) {
            this.brightness = brightness;
            this.scale = scale;
            this.x = x;
            this.y = y;
            this.backgroundMode = backgroundMode;
            this.borderWidth = borderWidth;
            this.solidColor = solidColor;
            // A null image is normalised to "", so later readers and cacheKey never see null.
            this.imageUri = imageUri == null ? "" : imageUri;
            // Transparencies are clamped here, whereas the other numbers are clamped only when
            // saved.
            this.transparency = clamp(transparency, 0, 100);
            this.uiTransparency = clamp(uiTransparency, 0, 100);
        }

        /**
         * Joins all ten fields with colons, so snapshots with equal fields give equal keys. The
         * defaults give "55:100:76:50:3:1:-1::100:100", where the white colour int is -1 and the
         * empty image leaves two adjacent colons.
         */
        public String cacheKey() {
            return brightness + ":" + scale + ":" + x + ":" + y + ":" +
                    backgroundMode + ":" + borderWidth + ":" + solidColor + ":" +
                    imageUri + ":" + transparency + ":" + uiTransparency;
        }
    }
}
