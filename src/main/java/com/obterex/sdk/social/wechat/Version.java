package com.obterex.sdk.social.wechat;

import android.util.Log;

/**
 * Logs the WeChat social module's name, version and GCID under one tag; any failure is swallowed.
 */
public final class Version {
    public static void print() {
        try {
            String logtag = "sdk-log-version";
            String msg = String.format(
                "module: %s; sdkVersion: %s; gcid: %s",
                BuildConfig.SDK_NAME, BuildConfig.SDK_VERSION, BuildConfig.GCID);
            Log.d(logtag, msg);
        } catch (Throwable t) {
            // 打印失败不处理
        }
    }

}
