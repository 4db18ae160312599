/*
 * Turns a nested weather query result into a tree of inner objects, and converts forecast days
 * into the peripheral weather record a device accepts. WeatherResponse2.load reads the query
 * header and then creates Results. Each inner class then builds its children from sub-maps in its
 * own load. Every inner class is non-static, so the tree can only be built through this outer
 * instance. Each load returns early on a null map, leaving that object's fields at their defaults
 * rather than failing. Temperatures in the source are treated as Fahrenheit and converted to
 * Celsius only in ForecastItem.toWeatherData, together with conditionCodeToType.
 */
package com.solravio.hela.model;

import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Weather query response read from a map of the shape
 * query -> results -> channel -> (units, location, wind, atmosphere, astronomy, image, item),
 * where item holds the current condition and the forecast list.
 */
public class WeatherResponse2 {
    private final String tag = WeatherResponse2.class.getSimpleName();

    /**
     * The count, created and lang fields come from the "query" map itself. They stay at 0 or null
     * when that map is absent.
     */
    public int count = 0;
    public String created;
    public String lang;
    public Results results;

    public WeatherResponse2(Map<String, Object> data) {
        load(data);
    }

    /**
     * Applies (F - 32) * 5 / 9 in float. For example, 212 gives 100 and 50 gives 10.
     */
    public static float fahrenheitToCelsius(final float fahr) {
        float cel = (((fahr - 32) * 5) / 9);
        return cel;
    }

    /**
     * Maps a numeric condition code into four buckets by range. Codes up to 12, including negative
     * codes, give 2; 13 to 18 give 3; 19 to 30 give 1; 31 to 34 give 0; 35 to 40 give 2; 41 to 43
     * fall through to 3; 44 gives 1; 45 and above give 2. For example, code 32 takes the first two
     * branches and lands in the "<= 34" case, returning 0.
     */
    public static int conditionCodeToType(final int code) {
        if (code > 12) {
            if (code > 18) {
                if (code <= 30) {
                    return 1;
                } else if (code <= 34) {
                    return 0;
                } else if (code <= 40) {
                    return 2;
                } else if (code > 43) {
                    if (code <= 44) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }
            return 3;
        }
        return 2;
    }


    /**
     * Returns early, leaving results null, when the data or its "query" entry is null.
     */
    public void load(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        Map<String, Object> queryMap = (Map<String, Object>)HelaCommonUtil.getObject(data, "query");
        if (queryMap == null) {
            return;
        }
        count = HelaCommonUtil.getInt(queryMap, "count");
        created = HelaCommonUtil.getString(queryMap, "created");
        lang = HelaCommonUtil.getString(queryMap, "lang");
        Object resultMapObject = HelaCommonUtil.getObject(queryMap, "results");
        // results is built only when "results" holds a Map, after passing it through
        // HelaCommonUtil.convert. In every other case results stays null.
        if (resultMapObject instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>)HelaCommonUtil.convert(resultMapObject);
            results = new Results(resultMap);
        } else if (resultMapObject instanceof JSONObject) {

        }
    }

    /**
     * Holder for the "channel" sub-map.
     */
    public class Results {
        public Results(Map<String, Object> data) {
            load(data);
        }

        public Channel channel;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            // channel is always created once data is non-null. If the "channel" entry is missing,
            // Channel.load gets null and its fields all stay null or 0.
            Map<String, Object> channelMap = (Map<String, Object>)HelaCommonUtil.getObject(data, "channel");
            channel =  new Channel(channelMap);
        }
    }

    /**
     * Creates every child object (units, location, wind, atmosphere, astronomy, image, item)
     * whenever its own map is non-null. With a non-null channel map, callers can read those
     * children without null checks, though a missing sub-map leaves that child's fields at their
     * defaults.
     */
    public class Channel {
        public Channel(Map<String, Object> data) {
            load(data);
        }

        public Units units;
        public String title;
        public String description;
        public String language;
        public String lastBuildDate;
        public int ttl;
        public Location2 location;
        public Wind wind;
        public Atmosphere atmosphere;
        public Astronomy astronomy;
        public Image image;
        public Item item;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            // Each sub-map is cast directly, so a non-map value under these keys throws
            // ClassCastException.
            Map<String, Object> unitsMap = (Map<String, Object>)data.get("units");
            units = new Units(unitsMap);
            title = HelaCommonUtil.getString(data, "title");
            description = HelaCommonUtil.getString(data, "description");
            language = HelaCommonUtil.getString(data, "language");
            lastBuildDate = HelaCommonUtil.getString(data, "lastBuildDate");
            ttl = HelaCommonUtil.getInt(data, "ttl");

            Map<String, Object> locationMap = (Map<String, Object>)data.get("location");
            location = new Location2(locationMap);

            Map<String, Object> windMap = (Map<String, Object>)data.get("wind");
            wind = new Wind(windMap);

            Map<String, Object> atmosphereMap = (Map<String, Object>)data.get("atmosphere");
            atmosphere = new Atmosphere(atmosphereMap);

            Map<String, Object> astronomyMap = (Map<String, Object>)data.get("astronomy");
            astronomy = new Astronomy(astronomyMap);

            Map<String, Object> imageMap = (Map<String, Object>)data.get("image");
            image = new Image(imageMap);

            Map<String, Object> itemMap = (Map<String, Object>)data.get("item");
            item = new Item(itemMap);
        }
    }

    /**
     * Unit labels as text. Three fields are stored under different names from their source keys:
     * pressureUnit comes from "pressure", speedUnit from "speed" and temperatureUnit from
     * "temperature".
     */
    public class Units {
        public Units(Map<String, Object> data) {
            load(data);
        }

        public String speedUnit;
        public String pressureUnit;
        public String temperatureUnit;
        public String distance;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            distance = HelaCommonUtil.getString(data, "distance");
            pressureUnit = HelaCommonUtil.getString(data, "pressure");
            speedUnit = HelaCommonUtil.getString(data, "speed");
            temperatureUnit = HelaCommonUtil.getString(data, "temperature");
        }
    }

    /**
     * City, country and region as plain strings.
     */
    public class Location2 {
        public Location2(Map<String, Object> data) {
            load(data);
        }

        public String city;
        public String country;
        public String region;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            city = HelaCommonUtil.getString(data, "city");
            country = HelaCommonUtil.getString(data, "country");
            region = HelaCommonUtil.getString(data, "region");
        }
    }

    /**
     * Wind values are read as floats, so whole-number input such as a direction of 270 becomes
     * 270.0.
     */
    public class Wind {
        public Wind(Map<String, Object> data) {
            load(data);
        }

        public float chill;
        public float direction;
        public float speed;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            chill = HelaCommonUtil.getFloat(data, "chill");
            direction = HelaCommonUtil.getFloat(data, "direction");
            speed = HelaCommonUtil.getFloat(data, "speed");
        }
    }

    /**
     * All four atmosphere readings are read as floats.
     */
    public class Atmosphere {
        public Atmosphere(Map<String, Object> data) {
            load(data);
        }

        public float humidity;
        public float pressure;
        public float rising;
        public float visibility;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            humidity = HelaCommonUtil.getFloat(data, "humidity");
            pressure = HelaCommonUtil.getFloat(data, "pressure");
            rising = HelaCommonUtil.getFloat(data, "rising");
            visibility = HelaCommonUtil.getFloat(data, "visibility");
        }
    }

    /**
     * Sunrise and sunset are kept as the raw strings from the source, with no time parsing.
     */
    public class Astronomy {
        public Astronomy(Map<String, Object> data) {
           load(data);
        }
        public String sunrise;
        public String sunset;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            sunrise = HelaCommonUtil.getString(data, "sunrise");
            sunset = HelaCommonUtil.getString(data, "sunset");
        }
    }

    /**
     * Image metadata, with width and height as ints and the rest as strings.
     */
    public class Image {
        public Image(Map<String, Object> data) {
            load(data);
        }

        public String title;
        public int width;
        public int height;
        public String link;
        public String url;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            title = HelaCommonUtil.getString(data, "title");
            width = HelaCommonUtil.getInt(data, "width");
            height = HelaCommonUtil.getInt(data, "height");
            link = HelaCommonUtil.getString(data, "link");
            url = HelaCommonUtil.getString(data, "url");
        }
    }

    /**
     * Holds the current condition, the forecast days and the guid, plus title, link and
     * coordinates.
     */
    public class Item {
        public Item(Map<String, Object> data) {
            load(data);
        }

        public String title;
        public float lat;
        public float longitude;
        public String link;
        public String pubDate;
        public Condition condition;
        public ArrayList<ForecastItem> forecast = null;
        public Guid guid;
        public String description;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            title = HelaCommonUtil.getString(data, "title");
            lat = HelaCommonUtil.getFloat(data, "lat");
            // The source uses the key "long", which cannot be a Java field name, so it is stored
            // in longitude.
            longitude = HelaCommonUtil.getFloat(data, "long");
            link = HelaCommonUtil.getString(data, "link");
            pubDate = HelaCommonUtil.getString(data, "pubDate");

            description = HelaCommonUtil.getString(data, "description");

            Map<String, Object> conditionMap = (Map<String, Object>)data.get("condition");
            condition = new Condition(conditionMap);

            // forecast stays null when the key is absent or the list is empty, and is created on
            // the first entry. A null entry still adds a ForecastItem whose fields keep their
            // defaults, because ForecastItem.load returns early on null.
            ArrayList<Map<String, Object>> fragmentList = (ArrayList<Map<String, Object>>)data.get("forecast");
            if (fragmentList != null) {
                for (Map<String, Object> f : fragmentList) {
                    ForecastItem forecastItem = new ForecastItem(f);
                    if (forecast == null) {
                        forecast = new ArrayList<>();
                    }
                    forecast.add(forecastItem);
                }
            }

            Map<String, Object> guidMap = (Map<String, Object>)data.get("guid");
            guid = new Guid(guidMap);
        }
    }

    /**
     * One forecast day. The date string is also parsed into parsedDate so toWeatherData can take
     * day and month from it.
     */
    public class ForecastItem {
        public ForecastItem(Map<String, Object> data) {
            load(data);
        }

        public int code;
        public String date;
        public String day;
        public float high;
        public float low;
        public String text;
        public Date parsedDate;

        /**
         * Needs parsedDate to be set, because Calendar.setTime reads it before anything else. Day
         * and month come from the default time zone Calendar.
         */
        public PERIPHERAL_WEATHER_DATA toWeatherData() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            float highCelsius = fahrenheitToCelsius(high);
            float lowCelsius = fahrenheitToCelsius(low);
            PERIPHERAL_WEATHER_DATA data = new PERIPHERAL_WEATHER_DATA();
            // The cast truncates toward zero, so the high is nudged by 0.3 and the low by 0.1
            // first. For example, a high of 75 F is 23.89 C, which becomes 24.19 and then 24. A
            // low of 60 F is 15.56 C, which becomes 15.66 and then 15.
            data.temperature_high = (int)(highCelsius+0.3);
            data.temperature_low = (int)(lowCelsius+0.1);
            data.type = conditionCodeToType(code);
            data.day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
            data.month = calendar.get(Calendar.MONTH) + 1;
            return data;
        }

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            code = HelaCommonUtil.getInt(data, "code");
            date = HelaCommonUtil.getString(data, "date");
            day = HelaCommonUtil.getString(data, "day");
            high = HelaCommonUtil.getFloat(data, "high");
            low = HelaCommonUtil.getFloat(data, "low");
            text = HelaCommonUtil.getString(data, "text");

            // Expects a day number, an abbreviated English month name and a four-digit year.
            // Locale.US makes month names parse in English on any device.
            parsedDate = DateFormatUtil.parseDate(date, new SimpleDateFormat("d MMM yyyy", Locale.US));
        }
    }

    /**
     * Current condition, with temp kept in the source unit and no conversion.
     */
    public class Condition {
        public Condition(Map<String, Object> data) {
            load(data);
        }

        public int code;
        public String date;
        public float temp;
        public String text;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            code = HelaCommonUtil.getInt(data, "code");
            date = HelaCommonUtil.getString(data, "date");
            temp = HelaCommonUtil.getFloat(data, "temp");
            text = HelaCommonUtil.getString(data, "text");
        }
    }

    /**
     * permaLink comes from the "isPermaLink" key.
     */
    public class Guid {
        public Guid(Map<String, Object> data) {
            load(data);
        }

        public boolean permaLink;

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            permaLink = HelaCommonUtil.getBoolean(data, "isPermaLink");
        }
    }

}
