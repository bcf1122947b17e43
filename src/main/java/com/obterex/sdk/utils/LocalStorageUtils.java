/*
 * Keeps two private SharedPreferences files: general keys go through save and retrieve,
 * subscriptions through their own pair, so the two never share a key space. Each call looks the
 * file up again through the current activity's application context, so ContextUtils must have an
 * activity before any call, or the lookup throws NullPointerException.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value storage on SharedPreferences; subscriptions are kept in a file of their own.
 */
public final class LocalStorageUtils {
    private static final String PREFS = "obterex_sdk";
    private static final String SUBSCRIPTION_PREFS = "obterex_sdk_subscriptions";

    private LocalStorageUtils() {
    }

    public static void save(String key, String value) {
        // apply() writes to disk in the background, but a retrieve right after still sees the new
        // value, since the in-memory map changes at once.
        prefs(PREFS).edit().putString(key, value).apply();
    }

    public static String retrieve(String key, String defaultValue) {
        return prefs(PREFS).getString(key, defaultValue);
    }

    public static void saveSubscriptionToLocal(String key, String value) {
        prefs(SUBSCRIPTION_PREFS).edit().putString(key, value).apply();
    }

    /** The saved subscriptions, null when none. */
    public static String getSubscriptionLocalSave(String key) {
        return prefs(SUBSCRIPTION_PREFS).getString(key, null);
    }

    private static SharedPreferences prefs(String name) {
        return ContextUtils.getCurrentActivity().getApplicationContext()
                .getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
