/*
 * Stand-in for the weather servers the app calls, none of which can be reached here:
 * toy1.weather.com.cn (city search), j.i8tq.com (city catalog script), d1.weather.com.cn (live
 * data), www.weather.com.cn (cityinfo), wgeo.weather.com.cn (IP location), wis.qq.com (fallback
 * source), api.open-meteo.com (forecast) and geocoding-api.open-meteo.com (geocoding).
 *
 * HttpUtils sends scheme://HOST/PATH to BASE/HOST/PATH when the system property
 * mikuwidget.http.base is BASE, so this one server answers for every host, computing each answer
 * from its own small city table and what the request asks. Any other path gets 404.
 *
 * Start alone: java stubs/WeatherStubServer.java PORT
 * In-process (tests): WeatherStubServer.start(0) returns the server; getAddress() gives the port.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Answers every host from one fixed six-row city table, so a name, code or address outside that
 * table gets an empty result or a 404 instead of real data.
 */
public final class WeatherStubServer {
    /**
     * One place: its leaf name, parent city and province (as the catalog nests them), its
     * weather.com.cn code, coordinates, live weather, and seven days of WMO codes, highs and lows.
     */
    record City(String name, String city, String province, String code, double lat, double lon,
                String condition, String conditionCode, double temp, int humidity,
                String windDirection, String windPower, String dailyCodes, String highs, String lows) {
        double[] series(String csv) {
            String[] parts = csv.split(",");
            double[] values = new double[parts.length];
            for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
            return values;
        }
    }

    static final City[] CITIES = {
            new City("北京", "北京", "北京", "101010100", 39.90, 116.40, "晴", "100", 23.0, 40, "北风", "3级",
                    "0,1,2,3,61,0,1", "26.4,25,24,22.6,18,24,25", "14,13.2,12,11,10,12,13"),
            new City("朝阳", "北京", "北京", "101010300", 39.92, 116.44, "多云", "101", 22.0, 42, "西北风", "2级",
                    "2,2,3,0,0,1,2", "25,24,23,22,23,24,25", "13,12,12,11,11,12,13"),
            new City("上海", "上海", "上海", "101020100", 31.23, 121.47, "小雨", "305", 18.5, 85, "东风", "4级",
                    "61,63,3,2,1,0,61", "21,20,22,23,24,25,21", "15,15,16,17,17,18,16"),
            new City("杭州", "杭州", "浙江", "101210101", 30.27, 120.15, "阴", "104", 19.0, 70, "东北风", "3级",
                    "3,3,61,65,2,1,0", "22,21,19,18,21,23,24", "14,14,13,12,13,15,16"),
            new City("广州", "广州", "广东", "101280101", 23.13, 113.26, "雷阵雨", "302", 29.0, 90, "南风", "2级",
                    "95,80,3,2,1,0,95", "31,30,30,31,32,33,31", "24,24,23,24,25,25,24"),
            new City("朝阳", "朝阳", "辽宁", "101071201", 41.57, 120.45, "小雪", "400", -3.0, 55, "西风", "5级",
                    "71,73,3,0,0,2,71", "1,-1,2,4,5,3,0", "-8,-9,-7,-5,-4,-6,-8"),
    };

    /** Caller addresses the IP service knows; loopback stands for a phone in Hangzhou. */
    static final Map<String, String> ADDRESSES = Map.of(
            "127.0.0.1", "101210101",
            "0:0:0:0:0:0:0:1", "101210101");

    private WeatherStubServer() { }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("weather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherStubServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The path is /HOST/PATH: the first segment names the real host asked for.
        String full = exchange.getRequestURI().getPath();
        int slash = full.indexOf('/', 1);
        String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
        String path = slash < 0 ? "/" : full.substring(slash);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = null;
        try {
            body = answer(host, path, query, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (RuntimeException ignored) {
            // A malformed request is answered like an unknown path.
        }
        // Any failure, including a forecast request without latitude or longitude, becomes a
        // plain-text 404 "not found", and every answer, JSON included, is sent as text/plain;
        // Open-Meteo instead answers a bad request with a 400 JSON error.
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String host, String path, Map<String, String> q, String caller) {
        switch (host + path) {
            case "toy1.weather.com.cn/search": return search(q.getOrDefault("cityname", ""));
            case "j.i8tq.com/weather2020/search/city.js": return catalog();
            case "wgeo.weather.com.cn/ip/": return ipLocation(caller);
            case "wis.qq.com/weather/common": return tencent(q);
            case "api.open-meteo.com/v1/forecast":
                // Only the coordinates are read: the daily, timezone and forecast_days parameters
                // are ignored, so the reply always carries the same three daily series for seven
                // days, while Open-Meteo returns only the variables asked for.
                return forecast(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
            case "geocoding-api.open-meteo.com/v1/search": return geocode(q.getOrDefault("name", ""));
            default: break;
        }
        if (host.equals("d1.weather.com.cn") && path.startsWith("/sk_2d/")) return live(byCode(codeIn(path)));
        if (host.equals("www.weather.com.cn") && path.startsWith("/data/cityinfo/")) return cityInfo(byCode(codeIn(path)));
        return null;
    }

    private static String search(String name) {
        StringJoiner refs = new StringJoiner(",", "([", "])");
        for (City c : CITIES) {
            if (c.name().equals(name.trim())) refs.add("{\"ref\":" + q(c.code() + "~" + c.province() + "~" + c.name()) + "}");
        }
        return refs.toString();
    }

    /** Nests province → city → leaf, each leaf with AREAID and NAMECN, in table order. */
    private static String catalog() {
        Map<String, Map<String, List<City>>> tree = new LinkedHashMap<>();
        for (City c : CITIES) {
            tree.computeIfAbsent(c.province(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(c.city(), k -> new ArrayList<>()).add(c);
        }
        StringJoiner provinces = new StringJoiner(",", "{", "}");
        tree.forEach((province, cities) -> {
            StringJoiner cityJson = new StringJoiner(",", "{", "}");
            cities.forEach((city, leaves) -> {
                StringJoiner leafJson = new StringJoiner(",", "{", "}");
                for (City c : leaves) {
                    leafJson.add(q(c.name()) + ":{\"AREAID\":" + q(c.code()) + ",\"NAMECN\":" + q(c.name()) + "}");
                }
                cityJson.add(q(city) + ":" + leafJson);
            });
            provinces.add(q(province) + ":" + cityJson);
        });
        return "var city_data = " + provinces + ";";
    }

    private static String live(City c) {
        if (c == null) return null;
        return "var dataSK={\"cityname\":" + q(c.name()) + ",\"city\":" + q(c.code())
                + ",\"weather\":" + q(c.condition()) + ",\"weathercode\":" + q(c.conditionCode())
                + ",\"temp\":" + q(String.format(Locale.ROOT, "%.1f", c.temp()))
                + ",\"SD\":" + q(c.humidity() + "%") + ",\"WD\":" + q(c.windDirection())
                + ",\"WS\":" + q(c.windPower()) + ",\"time\":" + q(new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()))
                + "}";
    }

    /** temp1 is the day's low and temp2 its high, with the ℃ the real page carries. */
    private static String cityInfo(City c) {
        if (c == null) return null;
        return "{\"weatherinfo\":{\"city\":" + q(c.name()) + ",\"cityid\":" + q(c.code())
                + ",\"temp1\":" + q(whole(c.series(c.lows())[0]) + "℃")
                + ",\"temp2\":" + q(whole(c.series(c.highs())[0]) + "℃")
                + ",\"weather\":" + q(c.condition()) + "}}";
    }

    private static String ipLocation(String caller) {
        City c = byCode(ADDRESSES.getOrDefault(caller, ""));
        if (c == null) return "var id=\"\";var addr=\"\";";
        return "var id=\"" + c.code() + "\";var addr=\"" + c.province() + "," + c.city() + "," + c.name() + "\";";
    }

    /** Looks the county up first, then the city, preferring a row of the given province. */
    private static String tencent(Map<String, String> q) {
        String province = q.getOrDefault("province", "");
        City found = null;
        for (String name : new String[]{q.getOrDefault("county", ""), q.getOrDefault("city", "")}) {
            for (City c : CITIES) {
                if (!c.name().equals(name)) continue;
                if (found == null || (!province.isEmpty() && province.startsWith(c.province()))) found = c;
            }
            if (found != null) break;
        }
        if (found == null) return "{\"status\":404,\"message\":\"没有这个城市的天气\"}";
        double[] highs = found.series(found.highs());
        double[] lows = found.series(found.lows());
        StringJoiner days = new StringJoiner(",", "{", "}");
        for (int i = 0; i < highs.length; i++) {
            days.add(q(String.valueOf(i)) + ":{\"max_degree\":" + q(whole(highs[i])) + ",\"min_degree\":"
                    + q(whole(lows[i])) + ",\"day_weather\":" + q(i == 0 ? found.condition() : "") + "}");
        }
        return "{\"status\":200,\"message\":\"OK\",\"data\":{\"observe\":{\"degree\":" + q(whole(found.temp()))
                + ",\"weather\":" + q(found.condition()) + ",\"weather_code\":" + q(found.conditionCode())
                + ",\"humidity\":" + q(String.valueOf(found.humidity()))
                + ",\"wind_direction_name\":" + q(found.windDirection())
                + ",\"wind_power\":" + q(found.windPower().replace("级", ""))
                + ",\"update_time\":" + q(new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT).format(new Date()))
                + "},\"forecast_24h\":" + days + "}}";
    }

    /** Seven days from today for the city nearest the coordinates. */
    private static String forecast(double lat, double lon) {
        City nearest = CITIES[0];
        for (City c : CITIES) {
            if (distance(c, lat, lon) < distance(nearest, lat, lon)) nearest = c;
        }
        StringJoiner times = new StringJoiner(",", "[", "]");
        // The dates follow the stub machine's default time zone whatever timezone is asked for.
        LocalDate today = LocalDate.now();
        for (int i = 0; i < 7; i++) times.add(q(today.plusDays(i).toString()));
        // The reply echoes the nearest table row's coordinates, not those of the model grid point
        // next to the request as Open-Meteo does.
        return "{\"latitude\":" + nearest.lat() + ",\"longitude\":" + nearest.lon() + ",\"daily\":{\"time\":" + times
                + ",\"weather_code\":[" + nearest.dailyCodes() + "],\"temperature_2m_max\":["
                + nearest.highs() + "],\"temperature_2m_min\":[" + nearest.lows() + "]}}";
    }

    private static String geocode(String name) {
        StringJoiner results = new StringJoiner(",", "[", "]");
        for (City c : CITIES) {
            // Only an exact, whole-name match counts, and the count and language parameters are
            // ignored; Open-Meteo's geocoding also matches partial names, limits the number of
            // results and by default names places in English.
            if (c.name().equals(name.trim())) {
                // Each result here lacks the id, country_code, timezone and other fields
                // Open-Meteo returns, and the country is always given in Chinese.
                results.add("{\"name\":" + q(c.name()) + ",\"latitude\":" + c.lat() + ",\"longitude\":" + c.lon()
                        + ",\"country\":\"中国\",\"admin1\":" + q(c.province()) + "}");
            }
        }
        return results.length() == 2 ? "{\"generationtime_ms\":0.1}" : "{\"results\":" + results + "}";
    }

    private static double distance(City c, double lat, double lon) {
        return (c.lat() - lat) * (c.lat() - lat) + (c.lon() - lon) * (c.lon() - lon);
    }

    private static City byCode(String code) {
        for (City c : CITIES) if (c.code().equals(code)) return c;
        return null;
    }

    /** "/sk_2d/101010100.html" gives "101010100". */
    private static String codeIn(String path) {
        String file = path.substring(path.lastIndexOf('/') + 1);
        int dot = file.indexOf('.');
        return dot < 0 ? file : file.substring(0, dot);
    }

    private static String whole(double value) {
        return String.valueOf(Math.round(value));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String q(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
