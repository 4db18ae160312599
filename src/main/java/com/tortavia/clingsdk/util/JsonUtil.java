/*
 * Converts org.json objects into trees of HashMap and ArrayList by recursion. fillMap and toMap
 * walk an object's keys, and convert descends into each value, so the map passed in receives plain
 * Java values at every depth.
 */
package com.tortavia.clingsdk.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies org.json trees into plain collections: objects become HashMap, arrays ArrayList and JSON
 * null becomes null. Numbers keep the types org.json parsed (Integer for ints).
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Copies the given keys of json into map, or every key when keys is null.
     */
    public static void fillMap(JSONObject json, Map<String, Object> map, String[] keys) {
        // A null key list copies the whole object, while an empty array copies nothing.
        if (keys == null) {
            toMap(json, map);
            return;
        }
        for (String key : keys) {
            // A key absent from json leaves map untouched rather than adding a null entry. A key
            // present with JSON null is put with a null value.
            if (json.has(key)) {
                map.put(key, convert(json.opt(key)));
            }
        }
    }

    public static void populateMap(JSONObject json, Map<String, Object> map, String[] keys) {
        fillMap(json, map, keys);
    }

    public static void toMap(JSONObject json, Map<String, Object> map) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // An entry already in map under the same key is overwritten.
            map.put(key, convert(json.opt(key)));
        }
    }

    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            toMap((JSONObject) value, map);
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Each element is converted by the same recursion, so nested arrays become lists of
            // lists: [[1],[2,null]] gives a list holding [1] and [2, null], with a Java null for
            // the JSON null.
            ArrayList<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
