/*
 * URL-encodes a query value as UTF-8, turning null into an empty string and spaces into plus
 * signs.
 */
package com.cybevex.mikuwidget.util;

import java.net.URLEncoder;

public final class UrlUtils {
    private UrlUtils() { }

    public static String enc(String value) {
        String v = value == null ? "" : value;
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }
}
