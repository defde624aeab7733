/*
 * Holds one forecast day's display strings; temperatures default to "--".
 */
package com.cybevex.mikuwidget.model;

public class DailyForecast {
    public String date = "";
    public String label = "";
    public String condition = "";
    public String tempHigh = "--";
    public String tempLow = "--";
}
