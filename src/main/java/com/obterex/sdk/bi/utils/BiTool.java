package com.obterex.sdk.bi.utils;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The common fields of BI events and the BI log server's request signature.
 */
public final class BiTool {
    /** The game's version name; the start sets it. */
    public static String APP_VERSION = "";
    public static final String CountryCode = Locale.getDefault().getCountry();
    /** One id for this launch of the app. */
    public static final String LaunchID = UUID.randomUUID().toString();
    private static final AtomicLong eagleIndex = new AtomicLong();

    private BiTool() {
    }

    public static String fixNull(String text) {
        return text == null ? "" : text;
    }

    public static String deviceId() {
        return DeviceUtils.getDeviceUUID(ContextUtils.getCurrentActivity());
    }

    /** The current user's id, "" before login. */
    public static String currentUid() {
        UserInfo user = ContextUtils.getCurrentUser();
        return user == null ? "" : fixNull(user.getUid());
    }

    public static String gameUid() {
        return currentUid();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** The index of this launch's next eagle event, counting from 0. */
    public static long eagleIndexAndIncrement() {
        return eagleIndex.getAndIncrement();
    }

    /** md5 of tag, timestamp and app key, joined. */
    public static String sign(String tag, long timestamp, String appKey) {
        return DeviceUtils.md5(tag + timestamp + appKey);
    }
}
