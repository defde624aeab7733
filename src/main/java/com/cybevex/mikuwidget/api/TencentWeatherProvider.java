/*
 * Backup source that fetches current conditions and a 24-hour forecast for a place in one request,
 * naming the place by province, city and district. Current values come from the observe object.
 * Today's high and low, and a condition when the current one is missing, come from the first
 * forecast entry.
 */
package com.cybevex.mikuwidget.api;

import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.HttpUtils;
import com.cybevex.mikuwidget.util.UrlUtils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 天气备用源：腾讯天气公开通道。
 */
public final class TencentWeatherProvider {
    private TencentWeatherProvider() { }

    public static WeatherData fetch(WeatherLocation loc) throws Exception {
        if (loc == null) throw new Exception("没有城市信息");
        String city = safe(loc.city);
        String county = safe(loc.district);
        // A blank city falls back to the district, and one of the two must be present.
        if (city.isEmpty()) city = county;
        if (city.isEmpty()) throw new Exception("没有城市名称");

        StringBuilder url = new StringBuilder("https://wis.qq.com/weather/common?source=pc&weather_type=observe%7Cforecast_24h");
        if (!safe(loc.province).isEmpty()) url.append("&province=").append(UrlUtils.enc(loc.province));
        url.append("&city=").append(UrlUtils.enc(city));
        // The county parameter is sent only when it differs from the city sent.
        if (!county.isEmpty() && !county.equals(city)) url.append("&county=").append(UrlUtils.enc(county));

        JSONObject root = new JSONObject(HttpUtils.get(url.toString()));
        // A reply with no status is treated as success. Only an explicit value other than 200
        // fails, and the exception carries the reply's message.
        if (root.optInt("status", 200) != 200) throw new Exception(root.optString("message", "天气接口失败"));
        JSONObject data = root.optJSONObject("data");
        if (data == null) throw new Exception("天气数据为空");
        JSONObject observe = data.optJSONObject("observe");
        if (observe == null) throw new Exception("实况数据为空");

        WeatherData d = new WeatherData();
        // The display name prefers the district, the more specific of the two.
        d.city = county.isEmpty() ? city : county;
        d.temperature = cleanTemp(observe.optString("degree", "--"));
        d.condition = observe.optString("weather", "未知");
        d.conditionCode = observe.optString("weather_code", "");
        d.humidity = observe.optString("humidity", "--").replace("%", "").trim();
        String direction = observe.optString("wind_direction_name", "");
        String power = observe.optString("wind_power", "");
        d.wind = (direction + (direction.isEmpty() || power.isEmpty() ? "" : " ") + power).trim();
        d.updateTime = observe.optString("update_time", "");

        JSONObject forecast = data.optJSONObject("forecast_24h");
        JSONObject today = firstForecast(forecast);
        if (today != null) {
            d.tempHigh = cleanTemp(today.optString("max_degree", "--"));
            d.tempLow = cleanTemp(today.optString("min_degree", "--"));
            if (d.condition.isEmpty() || "未知".equals(d.condition)) d.condition = today.optString("day_weather", d.condition);
        }
        d.source = "腾讯天气";
        return d;
    }

    /**
     * Prefers the entry under key "0". Without it, returns the first JSON-object value the key
     * iterator yields, or null when there is none.
     */
    private static JSONObject firstForecast(JSONObject obj) {
        if (obj == null) return null;
        JSONObject zero = obj.optJSONObject("0");
        if (zero != null) return zero;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            JSONObject v = obj.optJSONObject(keys.next());
            if (v != null) return v;
        }
        return null;
    }

    /**
     * For example, "26.0℃" loses the unit and then the ".0", giving "26".
     */
    private static String cleanTemp(String s) {
        if (s == null) return "";
        String v = s.replace("℃", "").replace("°C", "").replace("°", "").trim();
        if (v.endsWith(".0")) v = v.substring(0, v.length() - 2);
        return v;
    }

    private static String safe(String s) { return s == null ? "" : s.trim(); }
}
