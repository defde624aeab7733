/*
 * Picks the location used for weather lookups, from a manually chosen city or found automatically.
 * In manual mode it reuses the saved location when that location's city or district equals the
 * chosen name; otherwise it looks up a fresh city code, and that result is not saved. In automatic
 * mode it reuses the saved location while it is under six hours old and has a code or city;
 * otherwise it asks the geo-IP service and saves the answer. Device coordinates go through reverse
 * geocoding and city-code lookups, and any fields still missing come from the geo-IP result.
 */
package com.cybevex.mikuwidget.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.cybevex.mikuwidget.api.ChinaWeatherProvider;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.HttpUtils;
import com.cybevex.mikuwidget.util.Prefs;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class WeatherLocationResolver {
    /**
     * Captures a nine-digit code beginning with 101 only when it follows "var id =" or "id=" /
     * "id:", with an optional quote and any letter case; for example id:'101234567' yields
     * 101234567.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("(?:var\\s+id\\s*=\\s*[\"']?|\\bid[=:][\"']?)(101\\d{6})", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the quoted value of "var addr" up to the next quote of either kind.
     */
    private static final Pattern ADDR_PATTERN = Pattern.compile("var\\s+addr\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long LOCATION_CACHE_MS = 6L * 60L * 60L * 1000L;

    private WeatherLocationResolver() {
    }

    public static WeatherLocation resolveForWeather(Context context) throws Exception {
        String mode = Prefs.locationMode(context);
        if (Prefs.MODE_MANUAL.equals(mode)) {
            String city = Prefs.manualCity(context);
            // An empty manual city falls back to a fixed default city name.
            if (city.isEmpty()) city = "北京";
            WeatherLocation cached = Prefs.savedLocation(context);
            // The saved entry is only reused if it already has a code, so a saved location without
            // one forces a fresh lookup.
            if (cached != null && !cached.chinaWeatherCode.isEmpty() && (city.equals(cached.city) || city.equals(cached.district))) {
                return cached;
            }
            WeatherLocation location = new WeatherLocation();
            location.city = city;
            location.district = city;
            // A failed code lookup throws out of this method.
            location.chinaWeatherCode = ChinaWeatherProvider.resolveCityCode(city);
            location.source = "手动城市";
            return location;
        }
        WeatherLocation cached = Prefs.savedLocation(context);
        // All three checks must pass; a stale entry, or one with neither code nor city, triggers a
        // network lookup.
        if (cached != null && Prefs.savedLocationAgeMs(context) < LOCATION_CACHE_MS && isUseful(cached)) return cached;
        WeatherLocation ipLocation = resolveByIp();
        // Saving restarts the six-hour reuse window checked above.
        Prefs.saveLocation(context, ipLocation);
        return ipLocation;
    }

    public static WeatherLocation resolveByIp() throws Exception {
        String raw;
        try {
            // The timestamp makes the URL differ on every call. If HTTPS fails, one plain HTTP
            // retry follows, and its failure propagates.
            raw = HttpUtils.get("https://wgeo.weather.com.cn/ip/?_=" + System.currentTimeMillis());
        } catch (Exception first) {
            raw = HttpUtils.get("http://wgeo.weather.com.cn/ip/?_=" + System.currentTimeMillis());
        }
        WeatherLocation location = new WeatherLocation();
        Matcher idMatcher = ID_PATTERN.matcher(raw);
        if (idMatcher.find()) location.chinaWeatherCode = idMatcher.group(1);
        Matcher addrMatcher = ADDR_PATTERN.matcher(raw);
        if (addrMatcher.find()) {
            // Splits on an ASCII or a full-width comma, so "A,B,C" gives province A, city B and
            // district C; missing parts keep their empty defaults.
            String[] parts = addrMatcher.group(1).split("[,，]");
            if (parts.length > 0) location.province = parts[0].trim();
            if (parts.length > 1) location.city = parts[1].trim();
            if (parts.length > 2) location.district = parts[2].trim();
        }
        // If the strict pattern missed, any 101-plus-six-digit run anywhere in the response is
        // accepted.
        if (location.chinaWeatherCode.isEmpty()) {
            Matcher loose = Pattern.compile("101\\d{6}").matcher(raw);
            if (loose.find()) location.chinaWeatherCode = loose.group();
        }
        // From here on the returned location always carries a code.
        if (location.chinaWeatherCode.isEmpty()) throw new Exception("网络定位未返回城市");
        // A city name is filled in from the weatherinfo.city field of the city-info JSON; any
        // failure leaves the city empty.
        if (location.city.isEmpty()) {
            try {
                String info = HttpUtils.get("https://www.weather.com.cn/data/cityinfo/" + location.chinaWeatherCode + ".html");
                JSONObject root = new JSONObject(info);
                JSONObject weather = root.optJSONObject("weatherinfo");
                if (weather != null) location.city = weather.optString("city", "").trim();
            } catch (Throwable ignored) {
                // 城市名补充失败时保留已有的城市编码。
            }
        }
        location.source = "网络定位";
        return location;
    }

    public static WeatherLocation resolveFromDeviceLocation(Context context, Location loc) throws Exception {
        if (loc == null) throw new Exception("设备未返回位置");
        WeatherLocation location = new WeatherLocation();
        location.latitude = loc.getLatitude();
        location.longitude = loc.getLongitude();
        location.source = "设备定位";
        String cityCandidate = "";
        try {
            // Asks for at most one address; if geocoding throws, the names stay empty and the IP
            // fallback below supplies them.
            Geocoder geocoder = new Geocoder(context, Locale.SIMPLIFIED_CHINESE);
            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                location.province = nvl(address.getAdminArea());
                location.city = firstNonEmpty(address.getLocality(), address.getSubAdminArea());
                location.district = firstNonEmpty(address.getSubLocality());
                // The lookup tries the most specific name first: district, then city, then
                // province.
                cityCandidate = firstNonEmpty(location.district, location.city, location.province);
            }
        } catch (Throwable ignored) {
            // 逆地理可能失败，后续网络定位兜底。
        }
        if (!cityCandidate.isEmpty()) {
            try {
                location.chinaWeatherCode = ChinaWeatherProvider.resolveCityCode(cityCandidate, location.province);
            } catch (Throwable ignored) {
                // 未命中时改用城市名再查。
            }
        }
        // A second try with the city name covers an empty or unmatched district.
        if (location.chinaWeatherCode.isEmpty() && !location.city.isEmpty()) {
            try {
                location.chinaWeatherCode = ChinaWeatherProvider.resolveCityCode(location.city, location.province);
            } catch (Throwable ignored) {
                // 城市编码未命中时由网络定位补全。
            }
        }
        // Only empty name fields are taken from the IP result, but its code always replaces the
        // empty one; the device coordinates are kept, and resolveByIp failures propagate.
        if (location.chinaWeatherCode.isEmpty()) {
            WeatherLocation ip = resolveByIp();
            if (location.province.isEmpty()) location.province = ip.province;
            if (location.city.isEmpty()) location.city = ip.city;
            if (location.district.isEmpty()) location.district = ip.district;
            location.chinaWeatherCode = ip.chinaWeatherCode;
            location.source = "设备定位 + 网络城市";
        }
        return location;
    }

    private static boolean isUseful(WeatherLocation location) {
        // A saved location counts as usable with either a code or a city name.
        return location != null && (!location.chinaWeatherCode.isEmpty() || !location.city.isEmpty());
    }

    private static String nvl(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the first argument that is non-null and not blank, trimmed, or "" if there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }
}
