package com.milavia.sdk.base.utils;

import android.view.View;
import android.view.ViewGroup;

import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the views a module shows, by group, so that the module can close them all.
 */
public final class FunViewManager {
    private static final Map<String, List<View>> GROUPS = new HashMap<>();

    private FunViewManager() {
    }

    public static void addView(String group, View view) {
        GROUPS.computeIfAbsent(group, key -> new ArrayList<>()).add(view);
    }

    /** Removes every view of the group from its parent, on the UI thread whatever thread calls. */
    public static void closeAllView(String group) {
        ThreadUtil.runOnUI(() -> {
            List<View> views = GROUPS.remove(group);
            if (views == null) {
                return;
            }
            for (View view : views) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }
}
