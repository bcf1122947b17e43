/*
 * Writes one debug log line with this module's name, SDK version and build identifier from
 * BuildConfig. Any throwable raised while formatting or logging is swallowed.
 */
package kg.sdk.help_center;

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

}
