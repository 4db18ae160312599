/*
 * Each request gets a ResponseCallback. Its onBody first stores the text, and then the response is
 * passed on to the caller's callback when there is one. A forecast response is stored, loaded into
 * the session list and then followed by an air-quality request. The air-quality request uses the
 * last city and province kept in the preferences, not the coordinates. refreshIfStale reads the
 * kept air-quality data's time and only requests when it is older than today's start or cannot be
 * read.
 */
package com.solravio.hela.util;

import com.solravio.hela.model.WeatherResponse;
import com.solravio.hela.model.WeatherResponse2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.JsonUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the forecast (weather/Forecast) for a position and the air quality (weather/aqi) of the
 * last city from the server, keeps both in the preferences and the forecast in
 * SessionState.weatherList, and hands each response on to the given callback.
 */
public class WeatherFetcher {

    private final HelaDataRequest request;
    /**
     * May be null; the forwarding code then drops results and failures.
     */
    private final NetworkCallback callback;

    public WeatherFetcher(ClingNetWorkService networkService, NetworkCallback callback) {
        this.request = new HelaDataRequest(networkService);
        this.callback = callback;
    }

    public void fetchYahooWeather(double latitude, double longitude) {
        request.requestYahooWeather(latitude, longitude, new ResponseCallback() {
            @Override
            void onBody(String body) {
                ClingSharedPreferenceUtil.getInstance().saveWeatherForecast(body);
                applyWeatherJson(body);
                // The air-quality request is only made after a forecast body arrives, so a failed
                // forecast also skips it.
                fetchAqi();
            }
        });
    }

    /**
     * Fetches the air quality unless today's is kept.
     */
    public void refreshIfStale() {
        String json = ClingSharedPreferenceUtil.getInstance().getWeatherAqi();
        try {
            // A kept value with a time at or after the start of today means no request. A missing
            // value, an older time or unreadable JSON all go on to a fetch.
            if (json != null && new WeatherResponse(toMap(json)).getTime() >= DateFormatUtil.getDayBeginNow()) {
                return;
            }
        } catch (JSONException e) {
            LogUtil.debug(WeatherUtil.TAG, "kept aqi unreadable: %s", e.getMessage());
        }
        fetchAqi();
    }

    private void fetchAqi() {
        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
        request.getCityAqi(prefs.getLastCityName(), prefs.getLastProvinceName(), new ResponseCallback() {
            @Override
            void onBody(String body) {
                // The body is stored as it is; its contents are only parsed later, by
                // refreshIfStale.
                ClingSharedPreferenceUtil.getInstance().setWeatherAqi(body);
            }
        });
    }

    /**
     * Fills SessionState.weatherList from a forecast response (query.results.channel.item.forecast).
     */
    public static void applyWeatherJson(String json) {
        if (json == null) {
            return;
        }
        try {
            WeatherResponse2 response = new WeatherResponse2(toMap(json));
            // A response without results or forecast leaves the session list and its loaded flag
            // as they were.
            if (response.results == null || response.results.channel.item.forecast == null) {
                return;
            }
            ArrayList<PERIPHERAL_WEATHER_DATA> weatherList = new ArrayList<>();
            for (WeatherResponse2.ForecastItem item : response.results.channel.item.forecast) {
                weatherList.add(item.toWeatherData());
            }
            // A new list replaces the old one whole, rather than the old one being changed in
            // place.
            SessionState.getInstance().weatherList = weatherList;
            SessionState.getInstance().weatherLoaded = true;
        } catch (JSONException e) {
            LogUtil.debug(WeatherUtil.TAG, "weather json unreadable: %s", e.getMessage());
        }
    }

    private static Map<String, Object> toMap(String json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        JsonUtil.toMap(new JSONObject(json), map);
        return map;
    }

    /**
     * Takes the body as text, then passes every result on to the fetcher's callback.
     */
    private abstract class ResponseCallback extends NetworkCallback {
        abstract void onBody(String body);

        @Override
        public boolean onMapResult(NetworkRequest req, HashMap<String, Object> result) {
            return false;
        }

        @Override
        public void onStringResult(NetworkRequest req, String body) {
            // The preferences and session are updated before the caller's callback hears of the
            // response, so the caller can read them straight away.
            onBody(body);
            if (callback != null) {
                callback.onStringResult(req, body);
            }
        }

        @Override
        public boolean onHttpResponse(NetworkRequest req, HttpResponse response) {
            // With no caller callback this returns false.
            return callback != null && callback.onHttpResponse(req, response);
        }

        @Override
        public void onFailure(NetworkRequest req, Object error) {
            if (callback != null) {
                callback.onFailure(req, error);
            }
        }

        @Override
        public void onBytesResult(NetworkRequest req, Object data) {
        }
    }
}
