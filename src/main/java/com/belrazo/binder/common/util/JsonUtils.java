package com.belrazo.binder.common.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON reads that never give null: a missing or mistyped value reads as an empty object or array.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static JSONObject newJsonObject() {
        return new JSONObject();
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
}
