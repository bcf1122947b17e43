package com.lorlabex.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers that never throw.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** Puts the value, creating the object when it is null; returns the object. */
    public static JSONObject put(JSONObject json, String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            KGLog.w("JsonUtil", "put " + key + " failed", e);
        }
        return json;
    }

    /** Parses the text; text that is not a JSON object gives an empty object. */
    public static JSONObject buildJSONObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            KGLog.w("JsonUtil", "not a JSON object: " + text);
            return new JSONObject();
        }
    }

    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
