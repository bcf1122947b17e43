package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;

import com.lorlabex.tools.KGTools;

/**
 * The fun base's hold on the game's activity and application context.
 */
public final class FunSdk {
    private static Activity activity;

    private FunSdk() {
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    /** The host's current activity, else the one last set (a recreated host's old one is not used). */
    public static Activity getActivity() {
        Activity current = KGTools.getActivity();
        return current != null ? current : activity;
    }

    public static Context getAppContext() {
        Activity current = getActivity();
        return current == null ? null : current.getApplicationContext();
    }
}
