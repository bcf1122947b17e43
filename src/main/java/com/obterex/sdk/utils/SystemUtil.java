package com.obterex.sdk.utils;

/**
 * Facts about this install kept across launches.
 */
public final class SystemUtil {
    private static final String KEY_APK_OPEN_TIME = "apk_open_time";

    private SystemUtil() {
    }

    /** Keeps the time (ms) the config centre gave for this install's first open. */
    public static void saveApkOpenTime(long timestamp) {
        LocalStorageUtils.save(KEY_APK_OPEN_TIME, String.valueOf(timestamp));
    }
}
