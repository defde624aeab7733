/*
 * Performs a blocking HTTP GET and returns the body as text. Every request can be redirected to a
 * base address taken from a system property. The one-argument get sends no extra headers, and
 * route rewrites the URL before the connection is opened.
 */
package com.cybevex.mikuwidget.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class HttpUtils {
    /**
     * When set (e.g. "http://127.0.0.1:8080"), scheme://HOST/PATH is requested as BASE/HOST/PATH.
     */
    public static final String BASE_PROPERTY = "mikuwidget.http.base";
    /**
     * Used for both connecting and reading, so each phase waits about ten seconds at most.
     */
    private static final int TIMEOUT_MS = 10_000;

    private HttpUtils() { }

    public static String get(String url) throws Exception {
        return get(url, null);
    }

    /**
     * Returns the body read as UTF-8. Any failure, a non-2xx status included, throws, so callers
     * can retry or fall back to another source.
     */
    public static String get(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(route(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request, so headers must be set before this line.
            int status = connection.getResponseCode();
            // The message quotes the URL as passed in, not the routed one.
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status + "：" + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after a success and after a thrown status error alike.
            connection.disconnect();
        }
    }

    private static String route(String url) {
        String base = System.getProperty(BASE_PROPERTY, "");
        int hostStart = url.indexOf("://");
        // With no base set, or a URL without a scheme separator, the URL goes out unchanged.
        if (base.isEmpty() || hostStart < 0) return url;
        return base.replaceAll("/+$", "") + "/" + url.substring(hostStart + 3);
    }
}
