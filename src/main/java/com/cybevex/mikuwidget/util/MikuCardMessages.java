/*
 * Builds the short greeting shown on a card and picks its character art, both driven by an integer
 * seed. message() turns the seed into one of four variants, each trying live sources (step count,
 * cached weather, storage use) in a fixed order and falling back to a rotating generic line when a
 * source yields null. The same seed picks the same variant and generic line, so callers rotate
 * content by changing the seed.
 */
package com.cybevex.mikuwidget.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.cybevex.mikuwidget.R;
import com.cybevex.mikuwidget.model.WeatherData;

public final class MikuCardMessages {
    private static final String[] GENERIC = {
            "把今天唱成喜欢的旋律吧！",
            "一点点前进，也是在靠近梦想。",
            "深呼吸，下一拍会更轻盈。",
            "你的声音，值得被世界听见。",
            "休息一下，再和我一起出发吧。",
            "今天也请给自己一个微笑！"
    };

    private static final int[] ART = {
            R.drawable.miku_card_2d_v1,
            R.drawable.miku_clock_2d_v1,
            R.drawable.miku_weather_2d_v1,
            R.drawable.miku_battery_2d_v1,
            R.drawable.miku_music_2d_v1,
            R.drawable.miku_calendar_2d_v1,
            R.drawable.miku_countdown_2d_v1
    };

    private MikuCardMessages() {
    }

    public static String message(Context context, int seed) {
        // Example: seed 6 gives variant 2, so storage is tried and then generic(6), which wraps to
        // the first line; seed -5 behaves as 5 and gives variant 1.
        int variant = Math.abs(seed) % 4;
        if (variant == 0) {
            return firstAvailable(steps(context), weather(context), generic(Math.abs(seed)));
        } else if (variant == 1) {
            return firstAvailable(weather(context), steps(context), generic(Math.abs(seed)));
        } else if (variant == 2) {
            return firstAvailable(storage(context), generic(Math.abs(seed)));
        }
        return generic(Math.abs(seed));
    }

    public static int characterDrawable(int seed) {
        return ART[Math.abs(seed) % ART.length];
    }

    /**
     * Returns the first candidate that is neither null nor blank; the sources return null when
     * they have nothing to say.
     */
    private static String firstAvailable(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.trim().isEmpty()) return candidate;
        }
        return GENERIC[0];
    }

    private static String steps(Context context) {
        int steps = TodaySteps.today(context);
        // A negative count is treated as unavailable, letting the caller move on to the next
        // source.
        if (steps < 0) return null;
        String praise;
        // Bands are checked from the highest down, so 8,500 steps lands in the 8,000 band.
        if (steps >= 12_000) praise = "今天走得好多呀，真是活力满满！";
        else if (steps >= 8_000) praise = "步数很棒，继续保持这个节奏吧！";
        else if (steps >= 4_000) praise = "已经有不错的运动量啦，继续加油！";
        else if (steps >= 1_000) praise = "刚开始动起来就是胜利，加油！";
        else praise = "今天还没怎么动呢，出去走走如何？";
        return "今天走了 " + steps + " 步，" + praise;
    }

    private static String weather(Context context) {
        WeatherData weather = WeatherCache.load(context);
        if (weather == null) return null;
        String condition = weather.condition == null ? "" : weather.condition;
        // Uses the current temperature if it parses, else the day's high; 21.6 rounds to 22.
        int temp = parseTemp(weather.temperature, weather.tempHigh);
        
        // 1. 优先识别坏天气（雨、雪、雷暴）
        if (condition.contains("雨") || condition.contains("雷")) {
            return "今天可能会下雨，出门记得带伞哦。";
        }
        if (condition.contains("雪")) {
            return "今天有雪，注意保暖、慢慢走哦。";
        }
        
        // 2. 优先识别极端温度（太冷或太热）；Integer.MIN_VALUE 表示没有可用温度
        if (temp >= 35) {
            return "今天好热（" + temp + "°），防暑多喝水！";
        }
        // The sentinel must be excluded here because it is below 5, while the heat check above
        // rejects it on its own.
        if (temp != Integer.MIN_VALUE && temp <= 5) {
            return "今天有点冷（" + temp + "°），多穿一点别感冒。";
        }
        
        // 3. 其他情况按天气现象分类
        // Shows the raw current temperature; when it has none, the parsed high stands in.
        String shown = temp != Integer.MIN_VALUE && parseTemp(weather.temperature) == Integer.MIN_VALUE
                ? String.valueOf(temp) : weather.temperature;
        if (condition.contains("晴")) {
            return "今天天气晴朗（" + shown + "°），适合出门逛逛！";
        }
        if (condition.contains("多云") || condition.contains("阴")) {
            return "天空有点云（" + shown + "°），心情也要放晴哦。";
        }
        
        // 4. 其他天气兜底
        return "今天" + (condition.isEmpty() ? "天气" : condition) + "，别忘了照顾好自己。";
    }

    private static String storage(Context context) {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long total = stat.getTotalBytes();
            long free = stat.getAvailableBytes();
            // With a zero total the percentage would be meaningless, so no storage message is
            // offered.
            if (total <= 0) return null;
            long used = total - free;
            // Example: 128 GB total with 32 GB free is 75% used, landing in the 70% band.
            int percent = (int) Math.round(used * 100d / total);
            String comment;
            if (percent >= 90) comment = "存储有点紧张啦，要不要清理一下？";
            else if (percent >= 70) comment = "用了不少空间，是不是存了很多美好瞬间呀？";
            else if (percent >= 40) comment = "空间还很充足，可以放心记录生活~";
            else comment = "存储超轻快，尽情拍照吧！";
            return "手机存储已用 " + percent + "%，" + comment;
        } catch (Throwable ignored) {
            // Any failure reading the file system yields null so the generic line is used instead.
            return null;
        }
    }

    private static int parseTemp(String... values) {
        for (String value : values) {
            try {
                // Null or unparsable values are skipped and the next one is tried; only when none
                // parse is the sentinel returned.
                if (value != null) return (int) Math.round(Double.parseDouble(value.trim()));
            } catch (Throwable ignored) {
            }
        }
        return Integer.MIN_VALUE;
    }

    private static String generic(int seed) {
        // floorMod keeps the index in range even for a negative seed.
        return GENERIC[Math.floorMod(seed, GENERIC.length)];
    }
}
