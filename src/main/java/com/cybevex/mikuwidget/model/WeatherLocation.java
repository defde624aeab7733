/*
 * Describes a resolved place: names, weather city code, coordinates and how it was obtained.
 * displayName returns the most specific non-blank name (district, then city, then province),
 * trimmed, or a fixed placeholder label.
 */
package com.cybevex.mikuwidget.model;

public class WeatherLocation {
    public String province = "";
    public String city = "";
    public String district = "";
    public String chinaWeatherCode = "";
    public double latitude = 0D;
    public double longitude = 0D;
    public String source = "";
    public String displayName() {
        if (district != null && !district.trim().isEmpty()) return district.trim();
        if (city != null && !city.trim().isEmpty()) return city.trim();
        if (province != null && !province.trim().isEmpty()) return province.trim();
        return "自动定位";
    }
}
