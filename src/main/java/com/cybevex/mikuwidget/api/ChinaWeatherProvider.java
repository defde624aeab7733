/*
 * Looks up a nine-digit city code starting with 101 for a place, then fetches current conditions
 * and today's high and low for that code. The code comes from the first pattern match in a search
 * reply. Failing that, it comes from a scored walk of a city catalog that is downloaded once and
 * kept in a static field. fetch saves a resolved code on the location, requires current conditions
 * to succeed, then overlays today's forecast best-effort.
 */
package com.cybevex.mikuwidget.api;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.HttpUtils;
import com.cybevex.mikuwidget.util.UrlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 中国天气数据源：使用 weather.com.cn 的公开城市编码。
 * 这是天气主源，适合国内城市编码精确查询。
 */
public final class ChinaWeatherProvider {
    /**
     * Written once under the class lock and read without it; volatile makes the fully built object
     * visible to other threads.
     */
    private static volatile JSONObject cityCatalog;
    private static final Pattern CITY_ID = Pattern.compile("101\\d{6}");

    private ChinaWeatherProvider() { }

    public static String resolveCityCode(String cityName) throws Exception {
        return resolveCityCode(cityName, "");
    }

    public static String resolveCityCode(String cityName, String provinceHint) throws Exception {
        String q = cityName == null ? "" : cityName.trim();
        if (q.isEmpty()) throw new Exception("城市名称为空");

        String search = "toy1.weather.com.cn/search?cityname=" + UrlUtils.enc(q);
        String body;
        // If the HTTPS request throws for any reason, the same search is retried over plain HTTP;
        // a failure there propagates.
        try {
            body = HttpUtils.get("https://" + search);
        } catch (Exception e) {
            body = HttpUtils.get("http://" + search);
        }
        // find() takes the first run of the pattern anywhere in the reply, so no name comparison
        // happens on this path.
        Matcher m = CITY_ID.matcher(body);
        if (m.find()) return m.group();

        Match best = new Match();
        findCity(loadCityCatalog(), q, provinceHint, "", best);
        if (best.code.isEmpty()) throw new Exception("没有找到城市：" + q);
        return best.code;
    }

    private static JSONObject loadCityCatalog() throws Exception {
        // The unlocked read skips locking once the catalog is loaded. The second check inside the
        // lock stops two threads that both saw null from downloading twice. If parsing throws, the
        // field stays null and a later call retries.
        JSONObject cached = cityCatalog;
        if (cached != null) return cached;
        synchronized (ChinaWeatherProvider.class) {
            if (cityCatalog != null) return cityCatalog;
            // The timestamp parameter avoids a cached reply. The reply is script text, so only the
            // span from the first '{' to the last '}' is parsed as JSON.
            String js = HttpUtils.get("https://j.i8tq.com/weather2020/search/city.js?_=" + System.currentTimeMillis());
            int start = js.indexOf('{');
            int end = js.lastIndexOf('}');
            if (start < 0 || end <= start) throw new Exception("城市目录格式异常");
            cityCatalog = new JSONObject(js.substring(start, end + 1));
            return cityCatalog;
        }
    }

    /**
     * An object whose AREAID matches the pattern is a candidate, and its children are skipped. Any
     * other object has each JSON-object child searched, with "/" plus its key appended to path.
     * Only a strictly higher score replaces best, so a tie keeps the first candidate met and a
     * zero score never sets a code.
     */
    private static void findCity(JSONObject object, String query, String provinceHint, String path, Match best) {
        String code = object.optString("AREAID", "");
        if (CITY_ID.matcher(code).matches()) {
            String name = object.optString("NAMECN", "");
            int score = cityScore(name, query);
            String normalizedProvince = normalize(provinceHint);
            // A +30 province bonus lifts a partial match to 90, which still loses to a plain
            // normalized match (120) elsewhere. A name that does not match at all gets none.
            if (score > 0 && !normalizedProvince.isEmpty() && normalize(path).contains(normalizedProvince)) score += 30;
            if (score > best.score) {
                best.score = score;
                best.code = code;
            }
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject child = object.optJSONObject(key);
            if (child != null) findCity(child, query, provinceHint, path + "/" + key, best);
        }
    }

    /**
     * Scores 140 for an exact trimmed match, 120 when the normalized forms are equal, 60 when one
     * normalized form contains the other, and 0 otherwise. For example, query "朝阳" against
     * candidate "朝阳区" differs as typed, but both normalize to "朝阳", giving 120.
     */
    private static int cityScore(String candidate, String query) {
        if (candidate == null || candidate.trim().isEmpty()) return 0;
        if (candidate.trim().equals(query.trim())) return 140;
        String candidateValue = normalize(candidate);
        String queryValue = normalize(query);
        if (candidateValue.equals(queryValue)) return 120;
        if (candidateValue.contains(queryValue) || queryValue.contains(candidateValue)) return 60;
        return 0;
    }

    /**
     * Removes administrative words anywhere in the string, not only at the end. Longer words go
     * before the single characters they contain. "新疆维吾尔自治区" becomes "新疆", whereas stripping "区"
     * first would leave "新疆维吾尔自治", and the longer words would no longer match.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.trim()
                .replace("特别行政区", "")
                .replace("维吾尔自治区", "")
                .replace("壮族自治区", "")
                .replace("回族自治区", "")
                .replace("自治区", "")
                .replace("自治州", "")
                .replace("地区", "")
                .replace("新区", "")
                .replace("省", "")
                .replace("市", "")
                .replace("区", "")
                .replace("县", "");
    }

    /**
     * A null location leads to resolveCityCode with an empty name, which throws before the
     * location is touched. A code found here is written onto the location so a caller that keeps
     * it can skip the lookup next time.
     */
    public static WeatherData fetch(WeatherLocation loc) throws Exception {
        String code = loc == null ? "" : safe(loc.chinaWeatherCode);
        if (code.isEmpty()) {
            code = resolveCityCode(loc == null ? "" : loc.displayName());
            loc.chinaWeatherCode = code;
        }

        WeatherData d = requestCurrent(loc, code);
        // Today's forecast is optional: any Throwable from it is discarded, leaving the
        // current-conditions data as it is.
        try { applyTodayForecast(d, code); } catch (Throwable ignored) { }
        if (d.city.isEmpty()) d.city = loc.displayName();
        d.source = "中国天气";
        return d;
    }

    private static WeatherData requestCurrent(WeatherLocation loc, String code) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // The request carries a Referer naming the mobile page for the same code, plus a timestamp
        // parameter to avoid cached replies.
        headers.put("Referer", "https://e.weather.com.cn/mweather/" + code + ".shtml");
        String body = HttpUtils.get("https://d1.weather.com.cn/sk_2d/" + code + ".html?_=" + System.currentTimeMillis(), headers);
        JSONObject json = extractJson(body);
        if (json == null) throw new Exception("实况数据格式异常");

        WeatherData d = new WeatherData();
        // Each field takes the first non-blank value among several key names, trimmed. condition
        // defaults to "未知", so it is never empty here, and temperature stays "--" through
        // cleanTemp because that text has no unit to strip.
        d.city = firstNonEmpty(json.optString("cityname"), json.optString("city"), loc == null ? "" : loc.displayName());
        d.condition = firstNonEmpty(json.optString("weather"), json.optString("weath"), "未知");
        d.conditionCode = json.optString("weathercode", "");
        d.temperature = cleanTemp(firstNonEmpty(json.optString("temp"), json.optString("temperature"), json.optString("tempf"), "--"));
        d.humidity = cleanPercent(firstNonEmpty(json.optString("SD"), json.optString("humidity"), "--"));
        String wd = firstNonEmpty(json.optString("WD"), json.optString("wind_direction"));
        String ws = firstNonEmpty(json.optString("WS"), json.optString("wind_power"));
        // Direction and power are joined by one space only when both are present, so "东北风" and
        // "3级" give "东北风 3级".
        d.wind = (wd + (wd.isEmpty() || ws.isEmpty() ? "" : " ") + ws).trim();
        d.updateTime = firstNonEmpty(json.optString("date"), json.optString("time"));

        if ((d.condition.isEmpty() || "未知".equals(d.condition)) && "--".equals(d.temperature)) {
            throw new Exception("实况数据为空");
        }
        return d;
    }

    private static void applyTodayForecast(WeatherData d, String code) throws Exception {
        String body = HttpUtils.get("https://www.weather.com.cn/data/cityinfo/" + code + ".html?_=" + System.currentTimeMillis());
        JSONObject w = new JSONObject(body).optJSONObject("weatherinfo");
        if (w == null) return;

        if (d.city.isEmpty()) d.city = w.optString("city", "");
        if (d.condition.isEmpty() || "未知".equals(d.condition)) d.condition = w.optString("weather", d.condition);
        String t1 = cleanTemp(w.optString("temp1", ""));
        String t2 = cleanTemp(w.optString("temp2", ""));
        Double n1 = parseNumber(t1);
        Double n2 = parseNumber(t2);
        // When both values parse, the larger becomes the high whatever their order: temp1 "-3℃"
        // and temp2 "5℃" give high "5" and low "-3". Otherwise any non-blank text is kept as high
        // and low in the given order.
        if (n1 != null && n2 != null) {
            d.tempHigh = cleanNumber(Math.max(n1, n2));
            d.tempLow = cleanNumber(Math.min(n1, n2));
        } else {
            if (!t1.isEmpty()) d.tempHigh = t1;
            if (!t2.isEmpty()) d.tempLow = t2;
        }
    }

    /**
     * Takes the outermost braces so a script wrapper around the object is ignored. Returns null
     * for a null body, for missing braces, or for text that fails to parse.
     */
    private static JSONObject extractJson(String body) {
        if (body == null) return null;
        int start = body.indexOf('{');
        int end = body.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        try {
            return new JSONObject(body.substring(start, end + 1));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String cleanTemp(String s) {
        if (s == null) return "";
        String v = s.replace("℃", "").replace("°C", "").replace("°", "").trim();
        if (v.endsWith(".0")) v = v.substring(0, v.length() - 2);
        return v;
    }

    private static String cleanPercent(String s) {
        return s == null ? "" : s.replace("%", "").trim();
    }

    private static Double parseNumber(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return null; }
    }

    /**
     * A value within 0.05 of a whole number prints as that integer, and any other value prints as
     * the double: 25.03 gives "25", 25.5 gives "25.5".
     */
    private static String cleanNumber(double d) {
        long l = Math.round(d);
        return Math.abs(d - l) < 0.05 ? String.valueOf(l) : String.valueOf(d);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    private static String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Mutable holder shared by the recursive findCity calls, so any level can update the best code
     * and score.
     */
    private static final class Match {
        String code = "";
        int score = 0;
    }
}
