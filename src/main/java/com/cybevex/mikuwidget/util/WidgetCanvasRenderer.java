/*
 * Composes widget bitmaps from a background, a character illustration and an accent border, with
 * all pixel sizes scaled by screen density times SUPERSAMPLE. create resolves the target size from
 * the widget's options and returns a cached bitmap if one exists for the same type, drawable,
 * preference key and size. Otherwise it draws the background clipped to a rounded rectangle, draws
 * the character bitmap from CharacterBitmapRenderer on top, adds the border, may fade the whole
 * result, and stores it in the shared LRU cache. createBackground draws only the background and
 * border and does not use the cache. The background is one of four modes: solid, transparent,
 * liquid glass, or a user image (or built-in texture) that is center-cropped and blurred.
 */
package com.cybevex.mikuwidget.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** 将角色插画与背景、外框合成到单个画布位图。 */
public final class WidgetCanvasRenderer {
    /**
     * Every pixel measure is density times 1.5; at density 3 one unit is 4.5 px, which yields a
     * sharper bitmap than the widget's nominal size.
     */
    private static final float SUPERSAMPLE = 1.5f;
    private static final int MAX_CACHE = 12;
    private static final int BASE_DP_WIDTH = 250;
    private static final int BASE_DP_HEIGHT = 110;
    private static final int MAX_WIDTH = 1600;
    private static final int MAX_HEIGHT = 1200;
    private static Bitmap grain;
    /**
     * Access-ordered map, so get() moves an entry to the end and removeEldestEntry drops the least
     * recently used bitmap once a 13th entry is added.
     */
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > MAX_CACHE; }
    };

    private WidgetCanvasRenderer() {}

    /**
     * Synchronized because CACHE is a shared, non-thread-safe map. The returned bitmap is the
     * cached instance itself, and a cached entry that has been recycled is redrawn rather than
     * returned.
     */
    public static synchronized Bitmap create(Context context, String type, int defaultDrawable,
                                             WidgetVisualPrefs.Values values, int appWidgetId) {
        int[] size = resolveSize(context, appWidgetId);
        int width = size[0];
        int height = size[1];
        // Size is part of the key, so resizing a widget renders a new entry instead of reusing a
        // bitmap of the old dimensions.
        String key = type + ":" + defaultDrawable + ":" + values.cacheKey() + ":" + width + "x" + height;
        Bitmap cached = CACHE.get(key);
        if (cached != null && !cached.isRecycled()) return cached;

        float density = context.getResources().getDisplayMetrics().density;
        float px = density * SUPERSAMPLE;
        // The corner radius is 26 units but at least 8 px; at density 3 this gives 26 × 4.5 = 117
        // px.
        float radius = Math.max(8f, 26f * px);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);

        RectF rect = new RectF(0, 0, width, height);
        Path clip = new Path();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);

        // 背景模式 0：纯色
        boolean solidOrdinary = values.backgroundMode == WidgetVisualPrefs.BG_SOLID;
        // In solid mode, transparency is baked into each layer rather than applied afterwards:
        // uiTransparency 60 gives round(60 × 2.55) = 153 for the character. Other modes draw
        // opaque and fade the finished bitmap at the end.
        int layerAlpha = solidOrdinary ? Math.round(values.uiTransparency * 255f / 100f) : 255;
        canvas.save();
        canvas.clipPath(clip);
        // bakeAlpha true makes a solid fill use values.transparency, which is independent of the
        // uiTransparency used for the character and border.
        drawBackground(context, canvas, type, values, width, height, radius, true);

        Bitmap character = CharacterBitmapRenderer.create(context, type, defaultDrawable,
                values.scale, values.x, values.y, width, height);
        Paint characterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        if (solidOrdinary) characterPaint.setAlpha(layerAlpha);
        canvas.drawBitmap(character, 0, 0, characterPaint);
        // Restoring here removes the rounded clip before the border is drawn, so the border stroke
        // is not cut by the clip.
        canvas.restore();

        if (values.borderWidth > 0) {
            float stroke = values.borderWidth * px;
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(stroke);
            // In solid mode the border alpha scales with uiTransparency, for example 150 × 60 /
            // 100 = 90.
            int alpha = solidOrdinary ? Math.round(150f * values.uiTransparency / 100f) : 150;
            border.setColor(withAlpha(accentFor(type), alpha));
            // Insetting by half the stroke keeps the whole stroke inside the bitmap, and radius −
            // inset keeps the corner concentric with the clip: borderWidth 2 at 4.5 px per unit
            // gives stroke 9, inset 4.5 and corner radius 112.5.
            float inset = stroke / 2f;
            canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset),
                    Math.max(1f, radius - inset), Math.max(1f, radius - inset), border);
        }
        // Skipped in solid mode, where alpha is already baked. applyTransparency recycles the
        // pre-fade bitmap, so only the faded copy is cached.
        if (!solidOrdinary && values.transparency < 100) bitmap = applyTransparency(bitmap, values.transparency);
        CACHE.put(key, bitmap);
        return bitmap;
    }

    /**
     * Same layout as create without the character or cache. bakeAlpha is false, so a solid fill is
     * drawn fully opaque, and the border alpha is always 150.
     */
    public static Bitmap createBackground(Context context, String type, WidgetVisualPrefs.Values values, int width, int height) {
        float px = context.getResources().getDisplayMetrics().density * SUPERSAMPLE;
        float radius = Math.max(8f, 26f * px);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        drawBackground(context, canvas, type, values, width, height, radius, false);
        canvas.restore();
        if (values.borderWidth > 0) {
            float stroke = values.borderWidth * px;
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(stroke);
            border.setColor(withAlpha(accentFor(type), 150));
            float inset = stroke / 2f;
            canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset),
                    Math.max(1f, radius - inset), Math.max(1f, radius - inset), border);
        }
        return bitmap;
    }

    /**
     * Draws into a canvas that the caller has already clipped to the rounded rectangle. Any mode
     * other than solid, transparent and liquid glass falls through to the image path.
     */
    private static void drawBackground(Context context, Canvas canvas, String type,
                                       WidgetVisualPrefs.Values values, int width, int height,
                                       float radius, boolean bakeAlpha) {
        // 模式 0：纯色
        if (values.backgroundMode == WidgetVisualPrefs.BG_SOLID) {
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            int alpha = bakeAlpha ? Math.round(255f * values.transparency / 100f) : 255;
            fill.setColor(withAlpha(values.solidColor, alpha));
            canvas.drawRect(0, 0, width, height, fill);
            return;
        }

        // 模式 3：透明，不绘制背景
        if (values.backgroundMode == WidgetVisualPrefs.BG_TRANSPARENT) {
            return;
        }

        // 模式 2：液态玻璃
        if (values.backgroundMode == WidgetVisualPrefs.BG_LIQUID_GLASS) {
            drawLiquidGlass(canvas, type, values.brightness, width, height, radius);
            return;
        }

        // A missing URI, an unreadable stream or a failed decode all produce null here, which
        // selects the generated texture.
        Bitmap source = decodeUserImage(context, values.imageUri);
        if (source == null) {
            source = createBuiltInTexture(type, width, height);
        }
        Bitmap scaled = centerCrop(source, width, height);
        // centerCrop always allocates a new bitmap, so the decoded or generated source is released
        // right after cropping.
        if (source != scaled) source.recycle();
        int blur = clamp(values.brightness, 0, 100);
        if (blur > 0) {
            // values.brightness is used as the blur strength, with radius 4.5 % of width at 100.
            // For width 1125 at strength 50: 1125 × 0.045 × 0.5 ≈ 25.3, which rounds to 25. At 100
            // it gives 51, which is clamped to 30.
            int radiusPx = Math.max(1, Math.round(width * 0.045f * blur / 100f));
            Bitmap blurred = WallpaperBlur.blur(scaled, clamp(radiusPx, 1, 30));
            // The unblurred copy is recycled only when blur produced a separate bitmap. On null,
            // drawing continues with the sharp image.
            if (blurred != null && blurred != scaled) scaled.recycle();
            if (blurred != null) scaled = blurred;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(scaled, 0, 0, paint);
        // Safe to recycle because the pixels have already been drawn into the destination canvas.
        scaled.recycle();
    }

    /**
     * Layers four passes over the clipped area: a white gradient wash, a wide edge band, two thin
     * colored rings and a bright gloss ring. Each ring uses radius − inset so that it follows the
     * outer corner.
     */
    private static void drawLiquidGlass(Canvas canvas, String type, int intensity,
                                        int width, int height, float radius) {
        int percent = clamp(intensity, 0, 100);
        float minDimension = Math.min(width, height);

        // 基础透明介质：白色渐变玻璃覆盖层。
        Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // intensity 0..100 maps base alpha to 8..80. At 100 the four stops are 108, 80, 75 and 92,
        // all below their caps; at 0 they are 36, 8, 3 and 20.
        int baseAlpha = 8 + Math.round(percent * 0.72f);
        glass.setShader(new LinearGradient(0, 0, width, height,
                new int[]{
                        Color.argb(clamp(baseAlpha + 28, 0, 150), 255, 255, 255),
                        Color.argb(clamp(baseAlpha, 0, 120), 246, 255, 255),
                        Color.argb(clamp(baseAlpha - 5, 0, 105), 242, 247, 255),
                        Color.argb(clamp(baseAlpha + 12, 0, 135), 255, 255, 255)
                },
                new float[]{0f, 0.38f, 0.72f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, glass);

        // 边缘厚度带模拟折射/暗角，不遮挡中央主体。
        float bandWidth = Math.max(8f, minDimension * 0.105f);
        float edgeInset = Math.max(2f, width / 180f);
        float bandCenterInset = edgeInset + bandWidth * 0.52f;
        Paint refraction = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        refraction.setStyle(Paint.Style.STROKE);
        refraction.setStrokeWidth(bandWidth);
        refraction.setShader(new LinearGradient(0, 0, width, height,
                new int[]{
                        Color.argb(112, 255, 255, 255),
                        Color.argb(22, 255, 255, 255),
                        Color.argb(18, 72, 96, 110),
                        Color.argb(68, 42, 60, 78)
                },
                new float[]{0f, 0.36f, 0.70f, 1f},
                Shader.TileMode.CLAMP));
        RectF bandRect = new RectF(bandCenterInset, bandCenterInset,
                width - bandCenterInset, height - bandCenterInset);
        float bandRadius = Math.max(1f, radius - bandCenterInset);
        canvas.drawRoundRect(bandRect, bandRadius, bandRadius, refraction);

        // 色散描边：青色与品红两圈细线。
        Paint dispersion = new Paint(Paint.ANTI_ALIAS_FLAG);
        dispersion.setStyle(Paint.Style.STROKE);
        dispersion.setStrokeWidth(Math.max(1.2f, width / 300f));
        dispersion.setColor(Color.argb(34, 33, 226, 214));
        float cyanInset = edgeInset + Math.max(1f, width / 320f);
        canvas.drawRoundRect(new RectF(cyanInset, cyanInset, width - cyanInset, height - cyanInset),
                Math.max(1f, radius - cyanInset), Math.max(1f, radius - cyanInset), dispersion);
        dispersion.setColor(Color.argb(22, 224, 86, 187));
        float magentaInset = edgeInset + Math.max(2f, width / 190f);
        canvas.drawRoundRect(new RectF(magentaInset, magentaInset, width - magentaInset, height - magentaInset),
                Math.max(1f, radius - magentaInset), Math.max(1f, radius - magentaInset), dispersion);

        // 高光描边：左上最亮。
        Paint glossy = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        glossy.setStyle(Paint.Style.STROKE);
        glossy.setStrokeWidth(Math.max(2f, width / 125f));
        glossy.setShader(new LinearGradient(0, 0, width, height,
                new int[]{
                        Color.argb(210, 255, 255, 255),
                        Color.argb(80, 255, 255, 255),
                        Color.argb(16, 255, 255, 255),
                        Color.argb(105, 255, 255, 255)
                },
                new float[]{0f, 0.32f, 0.72f, 1f},
                Shader.TileMode.CLAMP));
        // Offsetting by half the gloss stroke places its outer edge exactly at edgeInset; a width
        // of 1125 gives stroke 9 and inset 10.75.
        float glossInset = edgeInset + glossy.getStrokeWidth() / 2f;
        canvas.drawRoundRect(new RectF(glossInset, glossInset, width - glossInset, height - glossInset),
                Math.max(1f, radius - glossInset), Math.max(1f, radius - glossInset), glossy);
    }

    private static Bitmap decodeUserImage(Context context, String uriText) {
        // Blank or null URIs skip the content resolver entirely.
        if (uriText == null || uriText.trim().isEmpty()) return null;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uriText))) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A vertical three-stop gradient with four soft radial spots placed at fixed fractions of the
     * size, so the layout scales with the bitmap.
     */
    private static Bitmap createBlurFallback(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        LinearGradient gradient = new LinearGradient(0, 0, 0, height,
                new int[]{Color.rgb(214, 234, 252), Color.rgb(176, 210, 245), Color.rgb(150, 192, 233)},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP);
        base.setShader(gradient);
        canvas.drawRect(0, 0, width, height, base);

        drawAuroraSpot(canvas, width * 0.22f, height * 0.28f, height * 0.70f, 106, 122, 224, 214);
        drawAuroraSpot(canvas, width * 0.70f, height * 0.72f, height * 0.80f, 88, 150, 150, 232);
        drawAuroraSpot(canvas, width * 0.86f, height * 0.26f, height * 0.58f, 100, 250, 178, 222);
        drawAuroraSpot(canvas, width * 0.44f, height * 0.88f, height * 0.52f, 86, 116, 200, 250);
        return bitmap;
    }

    private static void drawAuroraSpot(Canvas canvas, float x, float y, float radius,
                                       int alpha, int red, int green, int blue) {
        Paint spot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each spot fades to one third of its alpha by 55 % of its radius and to zero at the edge,
        // so the drawn circle has no visible rim.
        spot.setShader(new RadialGradient(x, y, radius,
                new int[]{
                        Color.argb(alpha, red, green, blue),
                        Color.argb(alpha / 3, red, green, blue),
                        Color.argb(0, red, green, blue)
                },
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, spot);
    }

    /**
     * The same base estimate that resolveSize starts from, but without widget options or clamping:
     * at density 3 it is 1125 × 495.
     */
    public static int[] defaultWidgetSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(BASE_DP_WIDTH * density * SUPERSAMPLE);
        int height = Math.round(BASE_DP_HEIGHT * density * SUPERSAMPLE);
        return new int[]{width, height};
    }

    /**
     * Stripes start at i = −1 and lean right by 28 % of the width, so the slanted lines also cover
     * the left edge. They are spaced width / 5 apart.
     */
    private static Bitmap createBuiltInTexture(String type, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(236, 250, 249));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int accent = accentFor(type);
        paint.setColor(withAlpha(accent, 150));
        canvas.drawCircle(width * 0.18f, height * 0.28f, height * 0.46f, paint);
        paint.setColor(Color.argb(130, 123, 104, 210));
        canvas.drawRect(width * 0.44f, -height * 0.12f, width * 0.62f, height * 1.12f, paint);
        paint.setColor(Color.argb(185, 255, 255, 255));
        canvas.drawCircle(width * 0.82f, height * 0.72f, height * 0.55f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, width / 90f));
        paint.setColor(withAlpha(accent, 190));
        for (int i = -1; i < 6; i++) {
            float x = i * width / 5f;
            canvas.drawLine(x, height, x + width * 0.28f, 0, paint);
        }
        return bitmap;
    }

    private static Bitmap centerCrop(Bitmap source, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Uses the larger scale factor so that the image fills both dimensions and the excess is
        // split evenly. For a 1000 × 1000 source into 1125 × 495, the scale is 1.125 and the
        // target rect is (0, −315, 1125, 810).
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        float sw = source.getWidth() * scale;
        float sh = source.getHeight() * scale;
        RectF target = new RectF((width - sw) / 2f, (height - sh) / 2f,
                (width + sw) / 2f, (height + sh) / 2f);
        canvas.drawBitmap(source, null, target,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return output;
    }

    /**
     * Uses the options' min width and max height, falling back to min height, both in dp and
     * multiplied by density × SUPERSAMPLE. Unless both are positive, or if the id is not positive,
     * the base 250 × 110 dp estimate remains. Results are clamped to 240..1600 by 100..1200, so
     * 400 dp wide at density 3 (1800 px) becomes 1600.
     */
    private static int[] resolveSize(Context context, int appWidgetId) {
        float density = context.getResources().getDisplayMetrics().density;
        float ss = density * SUPERSAMPLE;
        int width = Math.round(BASE_DP_WIDTH * ss);
        int height = Math.round(BASE_DP_HEIGHT * ss);
        if (appWidgetId > 0) {
            try {
                Bundle options = AppWidgetManager.getInstance(context)
                        .getAppWidgetOptions(appWidgetId);
                int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
                int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                if (maxHeightDp <= 0) maxHeightDp = options.getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
                if (minWidthDp > 0 && maxHeightDp > 0) {
                    // Android widget options are expressed in density-independent pixels.
                    width = Math.round(minWidthDp * ss);
                    height = Math.round(maxHeightDp * ss);
                }
            } catch (Throwable ignored) {
                // Fall back to the render-density estimate when metadata is unavailable.
            }
        }
        width = clamp(width, 240, MAX_WIDTH);
        height = clamp(height, 100, MAX_HEIGHT);
        return new int[]{width, height};
    }

    /**
     * Lazily builds one shared 64 px noise tile and rebuilds it if it has been recycled. The fixed
     * seed gives identical noise on every build, with about 74 % faint white pixels and the rest
     * faint blue-grey.
     */
    private static Bitmap grainTile() {
        if (grain == null || grain.isRecycled()) {
            int size = 64;
            grain = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[size * size];
            Random random = new Random(1234567L);
            for (int i = 0; i < pixels.length; i++) {
                boolean white = random.nextInt(100) < 74;
                pixels[i] = white
                        ? Color.argb(14 + random.nextInt(22), 255, 255, 255)
                        : Color.argb(9 + random.nextInt(16), 205, 224, 248);
            }
            grain.setPixels(pixels, 0, size, 0, 0, size, size);
        }
        return grain;
    }

    /**
     * 5 % of the shorter side, kept between 12 and 30; 495 gives round(24.75) = 25.
     */
    private static int blurRadius(int width, int height) {
        return clamp(Math.round(Math.min(width, height) * 0.05f), 12, 30);
    }

    /**
     * Unknown or null types take the last, default accent, since equals is called on the literal.
     */
    private static int accentFor(String type) {
        if ("calendar".equals(type)) return Color.rgb(139, 121, 212);
        if ("countdown".equals(type)) return Color.rgb(143, 112, 216);
        if ("battery".equals(type)) return Color.rgb(71, 201, 174);
        if ("music".equals(type)) return Color.rgb(91, 191, 193);
        return Color.rgb(57, 197, 187);
    }

    /**
     * Keeps the RGB channels and replaces the alpha, clamping it to 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        return Color.argb(clamp(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Multiplies each pixel's existing alpha by the factor so that already transparent corners
     * stay transparent. Transparency 80 gives a factor of 204, so a pixel with alpha 128 becomes
     * 128 × 204 / 255 = 102. At 100 the source is returned unchanged; otherwise the source is
     * recycled.
     */
    private static Bitmap applyTransparency(Bitmap source, int transparency) {
        int alpha = Math.round(255f * clamp(transparency, 0, 100) / 100f);
        if (alpha >= 255) return source;
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int sourceAlpha = (pixels[i] >>> 24) & 0xff;
            int next = sourceAlpha * alpha / 255;
            pixels[i] = (next << 24) | (pixels[i] & 0x00ffffff);
        }
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, w, 0, 0, w, h);
        if (output != source) source.recycle();
        return output;
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
