/*
 * Keeps one downscaled, blurred copy of the device wallpaper in static fields guarded by the class
 * lock, along with a flag that marks it stale. get registers the change receiver on first use and
 * returns the copy while it is valid. Otherwise get loads the wallpaper by trying four sources in
 * turn, shrinks it and blurs it. blur applies the same box blur to any bitmap a caller supplies,
 * without touching the cache.
 */
package com.cybevex.mikuwidget.util;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Provides a cached blurred bitmap of the current wallpaper.
 *
 * Uses a manual 3-pass box blur.
 * Invalidates cache when the wallpaper changes.
 */
public final class WallpaperBlur {
    /**
     * Longest side, in pixels, of the shrunken wallpaper before blurring; smaller wallpapers are
     * not enlarged.
     */
    private static final int SMALL_MAX = 220;
    private static final int PASSES = 3;

    /**
     * Guarded by the class lock, which get, invalidate and blur all take.
     */
    private static Bitmap cached;
    private static boolean invalid = true;
    private static boolean receiverBound;

    private WallpaperBlur() { }

    public static Bitmap blur(Bitmap src, int radiusPx) {
        synchronized (WallpaperBlur.class) {
            // Null input or a non-positive radius returns the same object; otherwise the result is
            // a new bitmap and src is left unchanged. Radii clamp to 1–40, so 100 blurs with 40.
            if (src == null || radiusPx <= 0) return src;
            int r = clamp(radiusPx, 1, 40);
            return boxBlur(src, r);
        }
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Invalidate the cached wallpaper blur on the next access. */
    public static synchronized void invalidate() {
        invalid = true;
    }

    /**
     * Get a blurred version of the current wallpaper. Returns null if no
     * wallpaper could be loaded.
     */
    public static synchronized Bitmap get(Context context, int screenBlurRadiusPx) {
        ensureReceiver(context);
        // A failed load below leaves cached null, so this check fails and the next call tries to
        // load again.
        if (!invalid && cached != null && !cached.isRecycled()) {
            return cached;
        }
        Bitmap wall = loadWallpaper(context);
        if (wall == null) {
            Log.e("WallpaperBlur", "getDrawable() returned null; no wallpaper available");
            cached = null;
            invalid = false;
            return null;
        }
        Log.e("WallpaperBlur", "wallpaper loaded " + wall.getWidth() + "x" + wall.getHeight());
        int w = wall.getWidth();
        int h = wall.getHeight();
        // Example: a 1080x2400 wallpaper gives scale 220/2400 ≈ 0.0917 and a 99x220 bitmap.
        float scale = Math.min(1f, (float)SMALL_MAX / Math.max(w, h));
        int smallW = Math.max(1, Math.round(w * scale));
        int smallH = Math.max(1, Math.round(h * scale));
        Bitmap small = Bitmap.createScaledBitmap(wall, smallW, smallH, true);
        // The scaled bitmap may be the same object when no resize is needed, so the source is
        // recycled only when a new one was made.
        if (small != wall) wall.recycle();

        // About 7% of the shorter side, held between 6 and 18: a 99-pixel side gives round(6.93) =
        // 7.
        int smallRadius = Math.max(6, Math.min(18, Math.round(Math.min(smallW, smallH) * 0.07f)));
        Bitmap blurred = boxBlur(small, smallRadius);
        // boxBlur returns a new bitmap for any positive radius, so the shrunken one is freed here.
        if (blurred != small) small.recycle();

        cached = blurred;
        invalid = false;
        return cached;
    }

    private static void ensureReceiver(Context context) {
        // Registers once on the application context; if registration throws, the flag stays false
        // and the next get tries again.
        if (receiverBound) return;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    invalidate();
                }
            };
            Context app = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ (API 33)：需显式指定导出标志。
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
            receiverBound = true;
        } catch (Throwable ignored) {
        }
    }

    private static Bitmap loadWallpaper(Context context) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        if (wm == null) return null;
        // Tries the system and then the lock wallpaper as drawables, then the same two as files,
        // and takes the first that yields a bitmap.
        Bitmap bitmap = drawableWallpaper(wm, WallpaperManager.FLAG_SYSTEM);
        if (bitmap != null) return bitmap;
        bitmap = drawableWallpaper(wm, WallpaperManager.FLAG_LOCK);
        if (bitmap != null) return bitmap;
        // fallback: file-based wallpaper
        bitmap = fileWallpaper(wm, WallpaperManager.FLAG_SYSTEM);
        if (bitmap != null) return bitmap;
        bitmap = fileWallpaper(wm, WallpaperManager.FLAG_LOCK);
        if (bitmap != null) return bitmap;
        Log.e("WallpaperBlur", "all wallpaper paths failed; returning null");
        return null;
    }

    private static Bitmap drawableWallpaper(WallpaperManager wm, int which) {
        try {
            Drawable d = wm.getDrawable(which);
            if (d == null) return null;
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null && !b.isRecycled()) {
                    // Copies so that the bitmap held by the wallpaper drawable is never the one
                    // this class later recycles.
                    return b.copy(Bitmap.Config.ARGB_8888, false);
                }
            }
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();
            // Drawables without an intrinsic size are rendered at 1080x1920.
            if (w <= 0) w = 1080;
            if (h <= 0) h = 1920;
            // Larger sides are scaled down keeping the aspect ratio: 8000x3000 gives scale 0.512
            // and 4096x1536.
            if (w > 4096 || h > 4096) {
                float scale = Math.min(4096f / w, 4096f / h);
                w = Math.round(w * scale);
                h = Math.round(h * scale);
            }
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Bitmap fileWallpaper(WallpaperManager wm, int which) {
        try {
            ParcelFileDescriptor pfd = wm.getWallpaperFile(which);
            if (pfd == null) return null;
            // try-with-resources closes the descriptor whether or not decoding succeeds.
            try (ParcelFileDescriptor fd = pfd) {
                Bitmap b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                if (b == null) return null;
                return b.copy(Bitmap.Config.ARGB_8888, false);
            }
        } catch (Throwable t) {
            // access to the wallpaper file may be denied
            return null;
        }
    }

    /** 纯 Java 的 3-pass 盒式模糊。 */
    private static Bitmap boxBlur(Bitmap src, int radius) {
        if (radius <= 0) return src;
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows from pixels into temp and then columns from temp back into pixels,
        // so after the loop the result is in pixels. Repeating a box blur three times brings it
        // close to a Gaussian.
        for (int pass = 0; pass < PASSES; pass++) {
            horizontal(pixels, temp, w, h, radius);
            vertical(temp, pixels, w, h, radius);
        }
        // A mutable copy is needed so setPixels can overwrite it with the blurred data.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Keeps a running sum per channel, alpha included, over a window of 2r+1 pixels and divides it
     * for each output pixel, truncating. Each step adds the pixel entering on the right and drops
     * the one leaving on the left, so a row costs O(w) whatever the radius. With r = 1 the window
     * at x = 0 reads pixels 0, 0 and 1 and divides by 3.
     */
    private static void horizontal(int[] src, int[] dst, int w, int h, int r) {
        int div = (r * 2) + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // Sums stay small: with radii up to 40, a channel totals at most 255 × 81 = 20655.
            for (int x = -r; x <= r; x++) {
                int c = src[row + clampIndex(x, w)];
                sa += (c >>> 24) & 0xff;
                sr += (c >>> 16) & 0xff;
                sg += (c >>> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[row + x] = ((sa / div) << 24)
                        | ((sr / div) << 16)
                        | ((sg / div) << 8)
                        | (sb / div);
                int add = src[row + clampIndex(x + r + 1, w)];
                int sub = src[row + clampIndex(x - r, w)];
                sa += ((add >>> 24) & 0xff) - ((sub >>> 24) & 0xff);
                sr += ((add >>> 16) & 0xff) - ((sub >>> 16) & 0xff);
                sg += ((add >>> 8) & 0xff) - ((sub >>> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    /**
     * Runs the same sliding sum as horizontal down each column, stepping by w through the array.
     */
    private static void vertical(int[] src, int[] dst, int w, int h, int r) {
        int div = (r * 2) + 1;
        for (int x = 0; x < w; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int y = -r; y <= r; y++) {
                int c = src[clampIndex(y, h) * w + x];
                sa += (c >>> 24) & 0xff;
                sr += (c >>> 16) & 0xff;
                sg += (c >>> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int y = 0; y < h; y++) {
                int idx = y * w + x;
                dst[idx] = ((sa / div) << 24)
                        | ((sr / div) << 16)
                        | ((sg / div) << 8)
                        | (sb / div);
                int add = src[clampIndex(y + r + 1, h) * w + x];
                int sub = src[clampIndex(y - r, h) * w + x];
                sa += ((add >>> 24) & 0xff) - ((sub >>> 24) & 0xff);
                sr += ((add >>> 16) & 0xff) - ((sub >>> 16) & 0xff);
                sg += ((add >>> 8) & 0xff) - ((sub >>> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    /**
     * Maps an out-of-range index to the nearest edge, so the blur repeats border pixels instead of
     * reading outside the row or column.
     */
    private static int clampIndex(int idx, int max) {
        if (idx < 0) return 0;
        if (idx >= max) return max - 1;
        return idx;
    }
}
