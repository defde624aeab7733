/*
 * Reports today's step count from the device step counter, which gives a running total rather than
 * a daily figure. request registers a listener for one reading and stores it through remember
 * against a per-day baseline in its own SharedPreferences file. Listening stops on the first
 * reading or after 1.5 seconds. today reads the stored figure back without touching the sensor, so
 * it reflects only the last reading taken.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TodaySteps {
    private static final String PREFS = "today_steps";
    private static final String KEY_DAY = "day";
    private static final String KEY_BASE = "base";
    private static final String KEY_VALUE = "value";
    /**
     * Set while a listener is registered so overlapping calls to request return at once; cleared
     * by the first reading, the timeout or a failure.
     */
    private static volatile boolean requesting;

    private TodaySteps() { }

    public static void request(Context context) {
        if (requesting) return;
        final Context app = context.getApplicationContext();
        try {
            final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            final Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // Devices without a step counter store nothing, so today keeps returning -1.
            if (sensor == null) return;
            requesting = true;
            // Each request has its own handler, so a reading cancels only its own timeout.
            final Handler timeout = new Handler(Looper.getMainLooper());
            final SensorEventListener listener = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    if (e.values == null || e.values.length == 0) return;
                    remember(app, (long) e.values[0]);
                    try { sm.unregisterListener(this); } catch (Throwable ignore) { }
                    timeout.removeCallbacksAndMessages(null);
                    requesting = false;
                }
                @Override public void onAccuracyChanged(Sensor s, int accuracy) { }
            };
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            timeout.postDelayed(new Runnable() {
                @Override public void run() {
                    // Still set means no reading arrived within the delay, so the listener is
                    // removed here.
                    if (requesting) {
                        try { sm.unregisterListener(listener); } catch (Throwable ignore) { }
                    }
                    requesting = false;
                }
            }, 1500L);
        } catch (Throwable ignore) {
            requesting = false;
        }
    }

    /**
     * Synchronized so two readings cannot interleave the baseline and value writes. The first
     * reading of a day becomes its baseline: a total of 12000 stores base 12000 and 0 steps, and a
     * later 12500 stores 500. A total below the base stores 0, and counts beyond Integer.MAX_VALUE
     * are capped.
     */
    private static synchronized void remember(Context app, long total) {
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        String prevDay = sp.getString(KEY_DAY, "");
        long base = sp.getLong(KEY_BASE, -1L);
        if (!day.equals(prevDay) || base < 0) {
            sp.edit().putString(KEY_DAY, day).putLong(KEY_BASE, total).apply();
            base = total;
        }
        long steps = Math.max(0L, total - base);
        sp.edit().putInt(KEY_VALUE, (int) Math.min(Integer.MAX_VALUE, steps)).apply();
    }

    /**
     * Returns -1 when the stored figure belongs to another day, when none is stored, or when
     * reading fails.
     */
    public static int today(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
            if (!day.equals(sp.getString(KEY_DAY, ""))) return -1;
            return sp.getInt(KEY_VALUE, -1);
        } catch (Throwable ignore) {
            return -1;
        }
    }
}
