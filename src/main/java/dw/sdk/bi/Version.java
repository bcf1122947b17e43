/*
 * Writes one debug log line with this module's name, SDK version and build identifier, and returns
 * the version string. Any throwable during logging is ignored.
 */
package dw.sdk.bi;

import android.util.Log;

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

    public static String sdkVersion() {
        return BuildConfig.SDK_VERSION;
    }

}
