/*
 * Writes logcat lines under the fixed tag FunSdk. The exception is logVersion, which uses its own
 * tag and a printf-style line.
 */
package com.milavia.sdk.base.log;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The fun base log: messages may carry {0}-style patterns filled from the arguments; a trailing
 * Throwable is logged as such.
 */
public final class FunLog {
    public static final String TAG = "FunSdk";

    private FunLog() {
    }

    public static void logVersion(String module, String sdkVersion, String buildVersion, String gcid) {
        Log.d("sdk-log-version", String.format("module: %s; sdkVersion: %s; buildVersion: %s; gcid: %s",
                module, sdkVersion, buildVersion, gcid));
    }

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private static void log(int priority, String msg, Object... args) {
        // The trailing Throwable is still passed to MessageFormat as an argument. So "{0} failed",
        // key, e fills {0} with key and then appends e's stack trace.
        Throwable tr = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        // With no arguments, the message is logged as written, so a literal {0} stays as it is.
        String text = args.length > 0 ? MessageFormat.format(String.valueOf(msg), args) : String.valueOf(msg);
        Log.println(priority, TAG, tr == null ? text : text + "\n" + Log.getStackTraceString(tr));
    }
}
