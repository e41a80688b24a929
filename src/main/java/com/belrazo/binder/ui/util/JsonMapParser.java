/*
 * Converts a JSON object string into nested Java maps and lists. parse reads one value with
 * JSONTokener, and parseMap copies each key, with any JSONArray value turned by parseList into a
 * list of maps. Failures are swallowed at every level, giving null from parse and partial results
 * from the helpers.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonMapParser {
    private static final String TAG = "JsonMapParser";

    /**
     * Each element must be a JSONObject; at the first one that is not, the cast fails and the
     * elements gathered so far are returned.
     */
    private static List<Object> parseList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(parseMap((JSONObject) array.get(i)));
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Only arrays are converted; nested JSONObject values and plain values are stored as they are.
     */
    private static Map<String, Object> parseMap(JSONObject json) {
        Map<String, Object> mapValue = new HashMap<String, Object>();
        Iterator<?> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    value = parseList((JSONArray) value);
                    mapValue.put(key, value);
                } else {
                    mapValue.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return mapValue;
    }


    public static Map<String, Object> parse(String str) {
        if (str == null) return null;
        Log.d(TAG, "parse STR=" + str);
        try {
            // A top-level array or primitive fails this cast and, like malformed text, yields
            // null.
            JSONObject obj = (JSONObject) new JSONTokener(str).nextValue();
            return parseMap(obj);
        } catch (Exception e) {
        }
        return null;
    }

}
