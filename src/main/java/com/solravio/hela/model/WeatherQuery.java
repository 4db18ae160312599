/*
 * Parses a nested place lookup. The top map's "query" entry supplies count, created and lang, and
 * its "results" then "place" maps become a PlaceInfo. PlaceInfo builds a PlaceAttribute for each
 * named place level, a GeoPoint centroid, and a BoundingBox of two GeoPoints, each through its own
 * parse method. A nested entry is used only when it is present and is a Map; otherwise the
 * matching field keeps its earlier value, null on a fresh object, so callers must check each level
 * for null.
 */
package com.solravio.hela.model;

import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;

import java.util.Map;

public class WeatherQuery {
    private final String tag = WeatherQuery.class.getSimpleName();

    public int count;
    public String created;
    public String lang;

    public PlaceInfo place;

    public WeatherQuery(Map<String, Object> map) {
        LogUtil.trace(tag);
        parse(map);
    }

    /**
     * parse the datas.
     * @param map: the datas map info.
     */
    public void parse(Map<String, Object> map) {

        // A null map leaves every field as it is.
        if (map != null) {
            LogUtil.debug(tag, "setup from map: " + map);

            Object obj1 = map.get("query");

            if (obj1 != null) {

                // Unlike the deeper levels, "query" is cast with no type check, so a present
                // non-Map value throws ClassCastException.
                Map<String, Object> query = (Map<String, Object>)obj1;

                if (query != null) {

                    // count, created and lang are read from the "query" map itself, beside
                    // "results".
                    count = HelaCommonUtil.getInt(query, "count");
                    created = HelaCommonUtil.getString(query, "created");
                    lang = HelaCommonUtil.getString(query, "lang");
                    // Expected shape: {"query": {"count": .., "results": {"place": {...}}}}. A
                    // missing or non-Map "results" or "place" leaves place unchanged.
                    Object obj2 = query.get("results");

                    if (obj2 != null) {

                        // A non-Map "results", such as a list, is ignored.
                        if (obj2 instanceof Map) {

                            Map<String, Object> results = (Map<String, Object>)obj2;

                            Object obj3 = results.get("place");

                            if (obj3 != null) {

                                if (obj3 instanceof Map) {

                                    Map<String, Object> place_map = (Map<String, Object>)obj3;

                                    // PlaceInfo is an inner class, so it is built with this
                                    // WeatherQuery as its enclosing instance.
                                    PlaceInfo place_info = new PlaceInfo(place_map);

                                    // place is only ever assigned and never cleared, so a later
                                    // parse without a place keeps the earlier one.
                                    this.place = place_info;

                                }

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * define the place info.
     */
    public class PlaceInfo {

        /**
         * woeid:The woeid value.
         */
        public String woeid;

        /**
         * name: The name value.
         */
        public String name;

        /**
         * placetypename: places type.
         */
        public PlaceAttribute placeType;

        /**
         * country: country.
         */
        public PlaceAttribute country;

        /**
         * admin1: admin1.
         */
        public PlaceAttribute admin1;
        /**
         * admin2: admin2.
         */
        public PlaceAttribute admin2;

        /**
         * admin3: admin3.
         */
        public PlaceAttribute admin3;

        /**
         * locality1: locality1.
         */

        public PlaceAttribute locality;

        /**
         * postal: postal.
         */
        public PlaceAttribute postal;

        /**
         * timezone: The timezone value.
         */
        public PlaceAttribute timezone;

        /**
         * arearank: The arearank value.
         */
        public int areaRank;

        /**
         * poprank: The poprank value.
         */
        public int popRank;

        /**
         *centroid: The centroid value.
         * latitude:latitude.
         * longitude:longitude.
         */
        public GeoPoint centroid;

        /**
         * boundingbox: southwest & northeast.
         * southwest: The southwest value.
         * northeast:  The northeast value.
         */
        public BoundingBox boundingBox;

        public PlaceInfo(Map<String, Object> map) {

            parse(map);

        }

        /**
         * parse the datas.
         * @param map: the datas map info.
         */
        public void parse(Map<String, Object> map) {

            // Strings and ranks are read on every call. Each nested object is set only when its
            // key holds a Map, so absent parts stay null on a fresh object.
            if (map != null) {
                woeid = HelaCommonUtil.getString(map, "woeid");
                name = HelaCommonUtil.getString(map, "name");

                // The key is the camelCase "placeTypeName", while the field is named placeType.
                Object placetypename = map.get("placeTypeName");
                if (placetypename != null) {
                    if (placetypename instanceof Map) {
                        Map<String, Object> placetypename_map = (Map<String, Object>)placetypename;
                        PlaceAttribute placeAttribute = new PlaceAttribute(placetypename_map);
                        this.placeType = placeAttribute;

                    }
                }

                // country, admin1 to admin3, locality, postal and timezone all use the same
                // four-string PlaceAttribute shape.
                Object country_obj = map.get("country");
                if (country_obj != null) {
                    if (country_obj instanceof Map) {
                        Map<String, Object> country_map = (Map<String, Object>)country_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(country_map);
                        this.country = placeAttribute;

                    }
                }

                Object admin1_obj = map.get("admin1");
                if (admin1_obj != null) {
                    if (admin1_obj instanceof Map) {
                        Map<String, Object> admin1_map = (Map<String, Object>)admin1_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(admin1_map);
                        this.admin1 = placeAttribute;

                    }
                }

                Object admin2_obj = map.get("admin2");
                if (admin2_obj != null) {
                    if (admin2_obj instanceof Map) {
                        Map<String, Object> admin2_map = (Map<String, Object>)admin2_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(admin2_map);
                        this.admin2 = placeAttribute;

                    }
                }

                Object admin3_obj = map.get("admin3");
                if (admin3_obj != null) {
                    if (admin3_obj instanceof Map) {
                        Map<String, Object> admin3_map = (Map<String, Object>)admin3_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(admin3_map);
                        this.admin3 = placeAttribute;

                    }
                }

                // The field locality is filled from the key "locality1".
                Object locality1_obj = map.get("locality1");
                if (locality1_obj != null) {
                    if (locality1_obj instanceof Map) {
                        Map<String, Object> locality1_map = (Map<String, Object>)locality1_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(locality1_map);
                        this.locality = placeAttribute;

                    }
                }

                Object postal_obj = map.get("postal");
                if (postal_obj != null) {
                    if (postal_obj instanceof Map) {
                        Map<String, Object> postal_map = (Map<String, Object>)postal_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(postal_map);
                        this.postal = placeAttribute;

                    }
                }

                Object timezone_obj = map.get("timezone");
                if (timezone_obj != null) {
                    if (timezone_obj instanceof Map) {
                        Map<String, Object> timezone_map = (Map<String, Object>)timezone_obj;
                        PlaceAttribute placeAttribute = new PlaceAttribute(timezone_map);
                        this.timezone = placeAttribute;

                    }
                }

                // areaRank and popRank use camelCase keys and go through getInt with no presence
                // check.
                areaRank = HelaCommonUtil.getInt(map, "areaRank");
                popRank = HelaCommonUtil.getInt(map, "popRank");

                // centroid is a single GeoPoint, while the bounding box below holds two.
                Object centroid_obj = map.get("centroid");
                if (centroid_obj != null) {
                    if (centroid_obj instanceof Map) {
                        Map<String, Object> centroid_map = (Map<String, Object>)centroid_obj;
                        GeoPoint geoPoint = new GeoPoint(centroid_map);
                        this.centroid = geoPoint;

                    }
                }
                Object boundingbox_obj = map.get("boundingBox");
                if (boundingbox_obj != null) {
                    if (boundingbox_obj instanceof Map) {
                        Map<String, Object> boundingbox_map = (Map<String, Object>)boundingbox_obj;
                        // The box reads its corners from "southWest" and "northEast" in its own
                        // parse.
                        BoundingBox boundingBox = new BoundingBox(boundingbox_map);
                        this.boundingBox = boundingBox;

                    }
                }

            }

        }

        /**
         * define the BoundingBox struct.
         */
        public class BoundingBox {
            /**
             * A corner stays null when its key is missing or does not hold a Map.
             */
            public GeoPoint southWest;
            public GeoPoint northEast;

            public BoundingBox(Map<String, Object> map) {

                parse(map);

            }

            /**
             * parse the datas.
             * @param map: the datas map info.
             */
            public void parse(Map<String, Object> map) {

                // A null map leaves both corners unset.
                if (map != null) {

                    Object southwest_obj = map.get("southWest");
                    if (southwest_obj != null) {
                        if (southwest_obj instanceof Map) {
                            Map<String, Object> southwest_map = (Map<String, Object>)southwest_obj;
                            GeoPoint geoPoint = new GeoPoint(southwest_map);
                            this.southWest = geoPoint;

                        }
                    }
                    Object northeast_obj = map.get("northEast");
                    if (northeast_obj != null) {
                        if (northeast_obj instanceof Map) {
                            Map<String, Object> northeast_map = (Map<String, Object>)northeast_obj;
                            GeoPoint geoPoint = new GeoPoint(northeast_map);
                            this.northEast = geoPoint;

                        }
                    }

                }

            }
        }

        /**
         * define the geopoint struct.
         */
        public class GeoPoint {

            /**
             * latitude:latitude.
             * longitude:longitude.
             */
            public double latitude;
            public double longitude;

            public GeoPoint(Map<String, Object> map) {

                parse(map);

            }

            /**
             * parse the datas.
             * @param map: the datas map info.
             */
            public void parse(Map<String, Object> map) {

                // A null map leaves both coordinates at 0.0.
                if (map != null) {

                    // Each value passes through a float before being widened to double, so
                    // precision is the float's. For values between 32 and 64 the float spacing is
                    // 2^-18, about 0.0000038, so digits past the fifth or sixth decimal place are
                    // lost.
                    latitude = HelaCommonUtil.getFloat(map, "latitude").floatValue();
                    longitude = HelaCommonUtil.getFloat(map, "longitude").floatValue();

                }

            }
        }

        /**
         * Four strings read from keys of the same names, shared by every named level of a place.
         */
        public class PlaceAttribute {
            public String code;
            public String content;
            public String type;
            public String woeid;

            public PlaceAttribute(Map<String, Object> map) {
                parse(map);
            }

            public void parse(Map<String, Object> map) {

                // A null map leaves all four strings unset.
                if (map != null) {

                    code = HelaCommonUtil.getString(map, "code");
                    content = HelaCommonUtil.getString(map, "content");
                    type = HelaCommonUtil.getString(map, "type");
                    woeid = HelaCommonUtil.getString(map, "woeid");

                }

            }
        }

    }

}
