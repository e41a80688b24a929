/*
 * Wraps one JSONObject and reads it only through org.json's opt calls, so no lookup throws on a
 * missing or mistyped key. Nested objects and list rows come back as new wrappers around the child
 * JSON, so a whole tree is walked one getObject or getDataList at a time.
 */
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data of a response, or one object inside it: values by key, nested objects and lists.
 * A missing key reads as null, 0 or false.
 */
public class ResponseData {
    private final JSONObject json;

    /**
     * The wrapped object must not be null, since every reader calls it directly.
     */
    public ResponseData(JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    public String getString(String key) {
        Object value = json.opt(key);
        // Both a missing key and JSON null give null; any other value gives its text, so the
        // number 42 reads as "42".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public int getInt(String key) {
        // A missing key or a value that is not a number reads as 0.
        return json.optInt(key);
    }

    public int getIntValue(String key) {
        return getInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public double getDouble(String key) {
        // The explicit 0 is needed because optDouble without a fallback returns NaN.
        return json.optDouble(key, 0);
    }

    /**
     * A nested object, or null.
     */
    public ResponseData getObject(String key) {
        JSONObject child = json.optJSONObject(key);
        return child == null ? null : new ResponseData(child);
    }

    public ResponseData getData(String key) {
        return getObject(key);
    }

    public ResponseData getChild(String key) {
        return getObject(key);
    }

    public ResponseData getSubItem(String key) {
        return getObject(key);
    }

    /**
     * The objects of a list, or null when the key holds no list.
     */
    public List<ResponseData> getDataList(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<ResponseData> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, such as plain strings, are skipped, so the list can be
            // shorter than the array; an empty array gives an empty list, not null.
            if (item != null) {
                list.add(new ResponseData(item));
            }
        }
        return list;
    }

    public List<ResponseData> getChildren(String key) {
        return getDataList(key);
    }

    public List<ResponseData> getList(String key) {
        return getDataList(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
