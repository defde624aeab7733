/*
 * Draws a character drawable, scaled and positioned, onto a transparent ARGB_8888 bitmap and
 * memoizes the result. Every create overload ends in the eight-argument one, with the style's
 * drawable and a default 480×213 size filled in; all of them synchronize on the class, which
 * guards the shared cache. Inputs are clamped before they form the cache key, so out-of-range
 * values that clamp to the same numbers share one entry.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cybevex.mikuwidget.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CharacterBitmapRenderer {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 213;
    private static final int MAX_CACHE = 28;

    /**
     * The access-order flag (true) plus removeEldestEntry makes this an LRU map that drops the
     * least recently used bitmap once it holds more than 28.
     */
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_CACHE;
        }
    };

    private CharacterBitmapRenderer() {
    }

    public static synchronized Bitmap create(Context context, String style, int scale, int xPercent, int yPercent) {
        return create(context, style, drawableFor(style), scale, xPercent, yPercent);
    }

    public static synchronized Bitmap create(Context context, String style, int drawableId, int scale, int xPercent, int yPercent) {
        return create(context, style, drawableId, scale, xPercent, yPercent, WIDTH, HEIGHT);
    }

    public static synchronized Bitmap create(Context context, String style, int drawableId, int scale, int xPercent, int yPercent, int outputWidth, int outputHeight) {
        int safeScale = clamp(scale, 50, 400);
        int safeX = clamp(xPercent, -50, 300);
        int safeY = clamp(yPercent, -50, 300);
        int safeOutputWidth = clamp(outputWidth, 160, 2400);
        int safeOutputHeight = clamp(outputHeight, 80, 1600);
        String key = style + ":" + drawableId + ":" + safeScale + ":" + safeX + ":" + safeY + ":" + safeOutputWidth + "x" + safeOutputHeight;
        Bitmap cached = CACHE.get(key);
        // Returned bitmaps are shared between callers; if one of them gets recycled, the next
        // request draws it again.
        if (cached != null && !cached.isRecycled()) return cached;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        Bitmap output = Bitmap.createBitmap(safeOutputWidth, safeOutputHeight, Bitmap.Config.ARGB_8888);
        // When decoding fails, a blank bitmap is returned and not cached.
        if (source == null) return output;

        // Fits the whole source inside the output, then applies the scale percent. Example: a
        // 960×640 source into 480×213 gives min(0.5, 0.333) = 0.333; at scale 150 the zoom is
        // 0.499, so the image is drawn at about 479×319.
        float baseFit = Math.min(safeOutputWidth / (float) source.getWidth(), safeOutputHeight / (float) source.getHeight());
        float zoom = baseFit * safeScale / 100f;
        float drawWidth = source.getWidth() * zoom;
        float drawHeight = source.getHeight() * zoom;
        // The percents place the image centre within the output. At x 50 and y 100 on 480×213 the
        // centre is (240, 213), so the lower half falls off the bottom edge; the range -50 to 300
        // allows centres off the canvas.
        float cx = safeOutputWidth * safeX / 100f;
        float cy = safeOutputHeight * safeY / 100f;
        RectF dst = new RectF(cx - drawWidth / 2f, cy - drawHeight / 2f, cx + drawWidth / 2f, cy + drawHeight / 2f);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(source, null, dst, paint);
        // The output now holds the pixels, so the decoded source is freed at once.
        source.recycle();
        CACHE.put(key, output);
        return output;
    }

    /**
     * Any other style, including null, maps to the generic card drawable.
     */
    public static int drawableFor(String style) {
        if ("clock".equals(style)) return R.drawable.miku_clock_2d_v1;
        if ("weather".equals(style)) return R.drawable.miku_weather_2d_v1;
        if ("battery".equals(style)) return R.drawable.miku_battery_2d_v1;
        if ("music".equals(style)) return R.drawable.miku_music_2d_v1;
        if ("calendar".equals(style)) return R.drawable.miku_calendar_2d_v1;
        if ("countdown".equals(style)) return R.drawable.miku_countdown_2d_v1;
        return R.drawable.miku_card_2d_v1;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
