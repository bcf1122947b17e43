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

    /** The activity last set, else the host's current one. */
    public static Activity getActivity() {
        return activity != null ? activity : KGTools.getActivity();
    }

    public static Context getAppContext() {
        Activity current = getActivity();
        return current == null ? null : current.getApplicationContext();
    }
}
