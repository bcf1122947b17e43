package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.log.FunLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the fun base that never throw.
 */
public final class FunJson {
    private FunJson() {
    }

    /** Parses the text; text that is not a JSON object gives an empty object. */
    public static JSONObject toJObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            FunLog.w("[FunJson|toJObject] not a JSON object: {0}", text);
            return new JSONObject();
        }
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String fallback) {
        return json == null ? fallback : json.optString(key, fallback);
    }

    public static JSONObject optJObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            FunLog.w("[FunJson|put] {0} failed", key, e);
        }
    }
}
