/*
 * Reads and writes strings in one private preferences file named fun_sdk_pref.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The fun base's shared preferences.
 */
public final class FunSPref {
    private static final String NAME = "fun_sdk_pref";

    private FunSPref() {
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        // A missing key reads as an empty string.
        return pref(context).getString(key, "");
    }

    public static void putStr(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        pref(context).edit().putString(key, value).apply();
    }
}
