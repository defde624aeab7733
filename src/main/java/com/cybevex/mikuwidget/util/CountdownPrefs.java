/*
 * Stores one countdown title and target day in a private preferences file and computes whole days
 * left until it; every stored or compared time is first moved to local midnight so counts ignore
 * the time of day.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;

import java.util.Calendar;

public final class CountdownPrefs {
    private static final String FILE = "countdown";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TARGET = "target";

    private CountdownPrefs() {
    }

    public static String getTitle(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_TITLE, "期待的日子");
    }

    public static long getTargetMillis(Context context) {
        long saved = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_TARGET, 0);
        // Zero means nothing saved; the thirty-days-ahead fallback is computed fresh on each call
        // and never written back.
        if (saved > 0) return saved;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 30);
        normalize(cal);
        return cal.getTimeInMillis();
    }

    public static void save(Context context, String title, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // month follows Calendar's zero-based numbering, so 0 is January.
        cal.set(year, month, day);
        normalize(cal);
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_TITLE, title)
                .putLong(KEY_TARGET, cal.getTimeInMillis())
                .apply();
    }

    public static int daysRemaining(long targetMillis) {
        Calendar today = Calendar.getInstance();
        normalize(today);
        // Rounding absorbs daylight-saving days: a target three midnights away across a 23-hour
        // day is 71 hours, 2.96 days, giving 3; past targets come out negative.
        return (int) Math.round((targetMillis - today.getTimeInMillis()) / 86_400_000d);
    }

    private static void normalize(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
