/*
 * Fetches weather and air-quality data and pushes the session's weather list to the connected
 * device. forceRefreshWeather and fetchAqi store the communicator in a static field and start a
 * WeatherFetcher that reports to weatherCallback. A string response from a recognized weather or
 * AQI path then sends SessionState's weatherList through that communicator. refreshWeather chooses
 * between fetching and sending cached data using hasWeatherToday.
 */
package com.solravio.hela.util;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.SessionState;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public class WeatherUtil {

    public static String TAG = "weather";

    /**
     * Shared by all callers; the latest value passed to forceRefreshWeather or fetchAqi receives
     * every later push and stays set after the call.
     */
    private static ClingCommunicatorService communicatorService;

    // 天气请求回调
    private static NetworkCallback weatherCallback = new NetworkCallback() {
        @Override
        public void onFailure(NetworkRequest p0, Object p1) {
        }
        // Because && binds tighter than ||, the three tests on the first external query must all
        // hold together. Any of the other three prefixes qualifies alone, and the communicator
        // must be set in every case. The json is not read; the device gets whatever weatherList
        // holds at this moment.
        @Override
        public void onStringResult(NetworkRequest request, String json) {
            // 天气或空气质量请求返回后，把天气数据推送到设备
            if ((request.filePath.startsWith("http://query.yahooapis.com/v1/public/yql?q=")
                    && request.filePath.endsWith("&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=")
                    && request.filePath.contains("SELECT%20*%20FROM%20weather.forecast%20WHERE%20woeid=")
                    || request.filePath.startsWith("http://apis.baidu.com/apistore/aqiservice/aqi?city=")
                    || request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/Forecast?")
                    || request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/aqi?"))
                    && communicatorService != null) {
                communicatorService.setPeripheralWeatherInfo(SessionState.getInstance().weatherList);
                communicatorService.sendWeatherDirectly();
            }
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest p0, Object p1) {
        }

        @Override
        public boolean onHttpResponse(NetworkRequest p0, HttpResponse p1) {
            return false;
        }
    };



    public static void forceRefreshWeather(final double latitude, final double longitude, ClingNetWorkService networkService, ClingCommunicatorService communicator) {
        // Stored before the null check, so even a call that returns early replaces the
        // communicator used by later responses.
        communicatorService = communicator;

        if (networkService == null) {
            LogUtil.debug(TAG, "netservice is null");
            return;
        }
        LogUtil.debug(TAG, "forceGetWeatherInfo now");
        final WeatherFetcher fetcher = new WeatherFetcher(networkService, weatherCallback);
        LogUtil.debug(TAG, "forceGetWeatherInfo sending request");
        // The fetch runs on a new thread, so this method returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetcher.fetchYahooWeather(latitude, longitude);
            }
        }).start();
    }

    /**
     * 获取天气。主要是由通知获取天气消息返回触发，如果今天有天气则取出来，
     * 没有则主动去获取
     */
    public static void refreshWeather(final double latitude, final double longitude, boolean mandatory, ClingNetWorkService networkService, ClingCommunicatorService communicator) {
        // Once SessionState reports weather as loaded nothing happens, even when mandatory is
        // true.
        if (!SessionState.getInstance().weatherLoaded) {
            if (mandatory || !hasWeatherToday()) {
                forceRefreshWeather(latitude, longitude, networkService, communicator);
            } else {
                // Cached data goes straight to the given communicator, which is not stored in the
                // static field.
                if(communicator != null) {
                    communicator.setPeripheralWeatherInfo(SessionState.getInstance().weatherList);
                    communicator.sendWeatherDirectly();
                }
            }
        }
    }

    public static void fetchAqi(ClingNetWorkService networkService, ClingCommunicatorService communicator) {
        LogUtil.debug(TAG, "getAqiInfo entered.");
        communicatorService = communicator;
        WeatherFetcher weatherFetcher = new WeatherFetcher(networkService, weatherCallback);
        weatherFetcher.refreshIfStale();
    }

    /**
     * check if there is a weather record for today.
     */
    public static boolean hasWeatherToday() {
        if (SessionState.getInstance().weatherList != null &&
                SessionState.getInstance().weatherList.size() > 0) {
            PERIPHERAL_WEATHER_DATA weatherData = SessionState.getInstance().weatherList.get(0);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(DateFormatUtil.currentTimeMillis());
            // The stored month is 1-based, hence the +1; only the first entry's day and month are
            // compared, so the same date from another year also matches.
            if (weatherData.day == cal.get(Calendar.DATE) && weatherData.month == cal.get(Calendar.MONTH) + 1) {
                return true;
            }
        }
        return false;
    }

}
