package com.belrazo.util;

import org.json.JSONObject;

/**
 * JSON helpers.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * The JSON text of a value made of maps, collections, arrays and plain values.
     */
    public static String stringify(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
