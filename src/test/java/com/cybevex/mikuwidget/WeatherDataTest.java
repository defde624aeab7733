/*
 * Calls WeatherRepository.fetch and the provider classes directly against the local HTTP server
 * that TestSupport.startWeatherStub starts before each test and points HttpUtils at through a
 * system property. Tests that go through fetch first write a location mode, a city or a saved
 * location into Prefs, because fetch reads these. They then check the returned WeatherData and its
 * side effects: the city code saved back to Prefs and the copy kept in WeatherCache. The cases
 * cover the primary China source, the Tencent fallback, both sources failing, IP location,
 * city-code lookup and the Open-Meteo week.
 */
package com.cybevex.mikuwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cybevex.mikuwidget.api.ChinaWeatherProvider;
import com.cybevex.mikuwidget.api.OpenMeteoForecastProvider;
import com.cybevex.mikuwidget.api.WeatherRepository;
import com.cybevex.mikuwidget.location.WeatherLocationResolver;
import com.cybevex.mikuwidget.model.DailyForecast;
import com.cybevex.mikuwidget.model.WeatherData;
import com.cybevex.mikuwidget.model.WeatherLocation;
import com.cybevex.mikuwidget.util.Prefs;
import com.cybevex.mikuwidget.util.WeatherCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

/** WeatherRepository and the sources it joins, against the stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        TestSupport.startWeatherStub();
    }

    @Test
    public void manualCityGetsLiveWeatherTodaysRangeAndForecastAndIsCached() throws Exception {
        Prefs.setLocationMode(context, Prefs.MODE_MANUAL);
        Prefs.setManualCity(context, "北京");
        // The second argument true forces a network fetch; the call with false at the end returns
        // the cached copy, marked fromCache.
        WeatherData d = WeatherRepository.fetch(context, true);
        assertEquals("北京", d.city);
        // "23.0" is cleaned to "23"; cityinfo's "14℃"/"26℃" give the low and the high.
        assertEquals("23", d.temperature);
        assertEquals("26", d.tempHigh);
        assertEquals("14", d.tempLow);
        assertEquals("40", d.humidity);
        assertEquals("北风 3级", d.wind);
        assertEquals("中国天气", d.source);
        assertEquals(7, d.forecast.size());
        // The code the China source resolved for the city name is written into the stored
        // location.
        assertEquals("101010100", Prefs.savedLocation(context).chinaWeatherCode);

        assertEquals("北京", WeatherCache.load(context).city);
        assertTrue(WeatherRepository.fetch(context, false).fromCache);
    }

    @Test
    public void codeTheChinaSourceDoesNotKnowFallsBackToTencentByName() throws Exception {
        // A stored code the China source has no data for makes fetch fall back to the Tencent
        // source, which looks the place up by city and province name.
        saveManual("朝阳", "辽宁", "101999999");
        WeatherData d = WeatherRepository.fetch(context, true);
        assertEquals("腾讯天气", d.source);
        assertEquals("朝阳", d.city);
        assertEquals("-3", d.temperature);
        assertEquals("小雪", d.condition);
        assertEquals("1", d.tempHigh);
        assertEquals("-8", d.tempLow);
        assertEquals("西风 5", d.wind);
    }

    @Test
    public void bothSourcesFailingGiveTheCacheOrBothMessages() throws Exception {
        saveManual("火星", "", "101999999");
        try {
            WeatherRepository.fetch(context, true);
            fail("expected both sources to fail");
        } catch (Exception e) {
            // The combined message keeps the primary source's error first and the fallback's after
            // the "；备用源：" separator.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
            assertTrue(e.getMessage(), e.getMessage().endsWith("；备用源：没有这个城市的天气"));
        }
        // Once a cache exists, the same double failure returns the cached data instead of
        // throwing.
        WeatherData old = new WeatherData();
        old.city = "旧城";
        WeatherCache.save(context, old);
        assertEquals("旧城", WeatherRepository.fetch(context, true).city);
    }

    @Test
    public void automaticModeResolvesTheCityByIp() throws Exception {
        // Nothing is stored in Prefs for this test, so fetch takes the automatic path and resolves
        // the place through the IP service.
        WeatherData d = WeatherRepository.fetch(context, true);
        assertEquals("杭州", d.city);
        WeatherLocation saved = Prefs.savedLocation(context);
        assertEquals("101210101", saved.chinaWeatherCode);
        assertEquals("浙江", saved.province);
        assertEquals("网络定位", saved.source);
    }

    @Test
    public void cityCodeComesFromSearchThenTheCatalogWithTheProvinceBreakingTies() throws Exception {
        assertEquals("101010100", ChinaWeatherProvider.resolveCityCode("北京"));
        // Search knows no "朝阳区"; in the catalog both 朝阳 score alike and the first wins.
        assertEquals("101010300", ChinaWeatherProvider.resolveCityCode("朝阳区"));
        // With the province given, the tie between the two 朝阳 entries goes to the one in 辽宁.
        assertEquals("101071201", ChinaWeatherProvider.resolveCityCode("朝阳区", "辽宁省"));
        try {
            // A province hint alone must not turn an unknown name into a city of that province.
            ChinaWeatherProvider.resolveCityCode("火星", "北京市");
            fail();
        } catch (Exception e) {
            assertEquals("没有找到城市：火星", e.getMessage());
        }
    }

    @Test
    public void openMeteoLabelsAndParsesTheWeek() throws Exception {
        WeatherLocation loc = new WeatherLocation();
        loc.city = "北京";
        List<DailyForecast> days = OpenMeteoForecastProvider.fetch(loc);
        assertEquals(7, days.size());
        assertEquals("今天", days.get(0).label);
        assertEquals("明天", days.get(1).label);
        String[] week = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
        // getValue() is 1 for Monday through 7 for Sunday, so subtracting 1 indexes the week
        // array; from the third day on, labels are weekday names.
        assertEquals(week[LocalDate.now().plusDays(2).getDayOfWeek().getValue() - 1], days.get(2).label);
        // WMO 0, 1, 61 map to 晴, 晴间多云, 小雨; 26.4 and 13.2 round to whole degrees.
        assertEquals("晴", days.get(0).condition);
        assertEquals("晴间多云", days.get(1).condition);
        assertEquals("小雨", days.get(4).condition);
        assertEquals("26", days.get(0).tempHigh);
        assertEquals("13", days.get(1).tempLow);

        loc.city = "火星";
        try {
            OpenMeteoForecastProvider.fetch(loc);
            fail();
        } catch (Exception e) {
            // An unknown name fails at the geocoding step, with that step's own message.
            assertEquals("地理编码无结果", e.getMessage());
        }
    }

    @Test
    public void ipServiceGivesCodeAndAddressParts() throws Exception {
        WeatherLocation loc = WeatherLocationResolver.resolveByIp();
        assertEquals("101210101", loc.chinaWeatherCode);
        assertEquals("浙江", loc.province);
        assertEquals("杭州", loc.city);
        assertEquals("杭州", loc.district);
    }

    /**
     * Stores manual mode, the city, and a saved location carrying the given code and province, so
     * fetch starts from that code.
     */
    private void saveManual(String city, String province, String code) {
        Prefs.setLocationMode(context, Prefs.MODE_MANUAL);
        Prefs.setManualCity(context, city);
        WeatherLocation loc = new WeatherLocation();
        loc.city = city;
        loc.province = province;
        loc.chinaWeatherCode = code;
        Prefs.saveLocation(context, loc);
    }
}
