package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread or on a new background thread.
 */
public final class ThreadUtil {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /** Runs at once when already on the UI thread, else posts to it. */
    public static void runOnUI(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            UI.post(runnable);
        }
    }

    public static void start(Runnable runnable) {
        new Thread(runnable).start();
    }
}
