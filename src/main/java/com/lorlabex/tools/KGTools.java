package com.lorlabex.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the host's activity and to views shown over it.
 */
public final class KGTools {
    private KGTools() {
    }

    /** The host's current activity. */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /** Adds the view over the whole activity and registers it with {@link KGWindowManager}. */
    public static void showKGView(Activity activity, View view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        KGWindowManager.add(view);
    }
}
