package com.milavia.sdk.base.utils.thread;

/**
 * Runs work on the UI thread (the fun base's face of {@link com.lorlabex.tools.ThreadUtil}).
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    public static void runOnUI(Runnable runnable) {
        com.lorlabex.tools.ThreadUtil.runOnUI(runnable);
    }
}
