/*
 * Builds up to seven days of forecast for a location. It uses the stored coordinates, or geocodes
 * a place name when both are zero, then requests daily weather codes and temperature extremes. The
 * reply holds parallel arrays indexed by day. These are zipped into DailyForecast entries, each
 * with a display label, a Chinese description of the code and rounded temperatures.
 */
package com.cybevex.mikuwidget.api;

import com.cybevex.mikuwidget.model.DailyForecast;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.HttpUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多日预报数据源：Open-Meteo（免 key）。
 * 用它来提供 7 天预报，weather_code 在本地转换为中文描述。
 */
public final class OpenMeteoForecastProvider {
    private OpenMeteoForecastProvider() { }

    /** 拉 7 天预报。优先用已有坐标；没有坐标则用城市名做地理编码。 */
    public static List<DailyForecast> fetch(WeatherLocation loc) throws Exception {
        if (loc == null) throw new Exception("没有定位信息");
        double lat = loc.latitude;
        double lng = loc.longitude;
        // Latitude and longitude both exactly zero are taken to mean the location has no
        // coordinates.
        if (lat == 0 && lng == 0) {
            // 没坐标就尝试用城市名做一次地理编码
            double[] coords = geocode(loc);
            lat = coords[0]; lng = coords[1];
        }
        String url = "https://api.open-meteo.com/v1/forecast"
                + "?latitude=" + lat
                + "&longitude=" + lng
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                + "&timezone=Asia%2FShanghai"
                + "&forecast_days=7";
        JSONObject root = new JSONObject(HttpUtils.get(url));
        JSONObject daily = root.optJSONObject("daily");
        if (daily == null) throw new Exception("多日预报数据为空");

        JSONArray times = daily.optJSONArray("time");
        JSONArray codes = daily.optJSONArray("weather_code");
        JSONArray maxes = daily.optJSONArray("temperature_2m_max");
        JSONArray mins = daily.optJSONArray("temperature_2m_min");
        if (times == null || codes == null) throw new Exception("多日预报字段缺失");

        // Entries are built only for indexes present in all four arrays. A missing max or min
        // array counts as length zero, which leaves the list empty and ends in the exception
        // below.
        int n = Math.min(times.length(), Math.min(codes.length(),
                Math.min(maxes == null ? 0 : maxes.length(), mins == null ? 0 : mins.length())));
        List<DailyForecast> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            DailyForecast d = new DailyForecast();
            String date = times.optString(i, "");
            d.date = date;
            d.label = label(date, i);
            int wmo = codes.optInt(i, -1);
            d.condition = describe(wmo);
            d.tempHigh = cleanTemp(maxes == null ? "" : maxes.optString(i, "--"));
            d.tempLow = cleanTemp(mins == null ? "" : mins.optString(i, "--"));
            list.add(d);
        }
        if (list.isEmpty()) throw new Exception("多日预报解析为空");
        return list;
    }

    /**
     * Labels go by position, not by date: indexes 0 and 1 are today and tomorrow. Other days get a
     * weekday from DAY_OF_WEEK, which runs from 1 for Sunday, hence the minus one into the array.
     * If the date won't parse, the first five characters are dropped and dashes become slashes, so
     * text shaped "yyyy-MM-dd" gives "MM/dd".
     */
    private static String label(String isoDate, int offset) {
        if (offset == 0) return "今天";
        if (offset == 1) return "明天";
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            Date d = f.parse(isoDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            String[] week = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
            return week[cal.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) {
            return isoDate.length() > 5 ? isoDate.substring(5).replace('-', '/') : isoDate;
        }
    }

    private static double[] geocode(WeatherLocation loc) throws Exception {
        // The most specific non-blank name is used: district, then city, then province. Only the
        // first of up to five results is read.
        String name = !loc.district.trim().isEmpty() ? loc.district : (!loc.city.trim().isEmpty() ? loc.city : loc.province);
        if (name.trim().isEmpty()) throw new Exception("没有城市名称");
        String q = URLEncoder.encode(name, "UTF-8");
        String url = "https://geocoding-api.open-meteo.com/v1/search?name=" + q + "&language=zh&count=5&format=json";
        JSONObject root = new JSONObject(HttpUtils.get(url));
        JSONArray results = root.optJSONArray("results");
        if (results == null || results.length() == 0) throw new Exception("地理编码无结果");
        JSONObject first = results.optJSONObject(0);
        double lat = first.optDouble("latitude", 0);
        double lng = first.optDouble("longitude", 0);
        if (lat == 0 && lng == 0) throw new Exception("地理编码无坐标");
        return new double[] { lat, lng };
    }

    /**
     * Rounds to the nearest whole number with halves going up, so "12.5" gives "13" and "-2.5"
     * gives "-2". Blank or non-numeric text, including "--", gives "--".
     */
    private static String cleanTemp(String s) {
        if (s == null) return "--";
        String v = s.trim();
        try {
            double d = Double.parseDouble(v);
            return String.valueOf(Math.round(d));
        } catch (Exception e) {
            return "--";
        }
    }

    /**
     * Maps WMO weather interpretation codes to Chinese text. Any other code, including the -1 used
     * for a missing entry, gives "未知".
     */
    private static String describe(int wmo) {
        switch (wmo) {
            case 0: return "晴";
            case 1: return "晴间多云";
            case 2: return "多云";
            case 3: return "阴";
            case 45:
            case 48: return "雾";
            case 51:
            case 53:
            case 55: return "毛毛雨";
            case 56:
            case 57: return "冻雨";
            case 61: return "小雨";
            case 63: return "中雨";
            case 65: return "大雨";
            case 66:
            case 67: return "冻雨";
            case 71: return "小雪";
            case 73: return "中雪";
            case 75: return "大雪";
            case 77: return "雪";
            case 80:
            case 81: return "阵雨";
            case 82: return "强阵雨";
            case 85:
            case 86: return "阵雪";
            case 95: return "雷阵雨";
            case 96:
            case 99: return "雷阵雨伴冰雹";
            default: return "未知";
        }
    }
}
