/*
 * Writes Android log lines under a caller's tag. The plain forms join their pieces with no
 * separator, and when the last piece is a Throwable they append its stack trace instead of its
 * text. The _F forms format with MessageFormat and log straight through, with no stack-trace
 * handling.
 */
package com.lorlabex.tools;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The KG log: a tag, then message pieces joined into one line; a trailing Throwable is logged as
 * such. The _F forms fill {0}-style patterns from the arguments.
 */
public final class KGLog {
    private KGLog() {
    }

    public static void d(String tag, Object... msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, Object... msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, Object... msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, Object... msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void d_F(String tag, String pattern, Object... args) {
        Log.d(tag, MessageFormat.format(pattern, args));
    }

    public static void i_F(String tag, String pattern, Object... args) {
        Log.i(tag, MessageFormat.format(pattern, args));
    }

    public static void e_F(String tag, String pattern, Object... args) {
        Log.e(tag, MessageFormat.format(pattern, args));
    }

    private static void log(int priority, String tag, Object... msg) {
        StringBuilder line = new StringBuilder();
        Throwable tr = null;
        for (int i = 0; i < msg.length; i++) {
            // Only the final piece counts as the error; a Throwable anywhere else is appended by
            // its toString. For example, w(tag, "put ", key, " failed", e) logs "put k failed" and
            // then the trace.
            if (i == msg.length - 1 && msg[i] instanceof Throwable) {
                tr = (Throwable) msg[i];
            } else {
                line.append(msg[i]);
            }
        }
        if (tr != null) {
            line.append('\n').append(Log.getStackTraceString(tr));
        }
        Log.println(priority, tag, line.toString());
    }
}
