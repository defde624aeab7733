/*
 * Carries current conditions and a list of daily forecasts for display; text fields start empty,
 * readings start as "--", and fromCache starts false.
 */
package com.cybevex.mikuwidget.model;

import java.util.ArrayList;
import java.util.List;

public class WeatherData {
    public String city = "";
    public String condition = "";
    public String conditionCode = "";
    public String temperature = "--";
    public String tempHigh = "--";
    public String tempLow = "--";
    public String humidity = "--";
    public String wind = "";
    public String source = "";
    public String updateTime = "";
    public boolean fromCache = false;
    public List<DailyForecast> forecast = new ArrayList<>();
}
