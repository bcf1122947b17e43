package com.lorlabex.tools;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the KG views shown over the activity.
 */
public final class KGWindowManager {
    private static final List<View> WINDOWS = new ArrayList<>();

    private KGWindowManager() {
    }

    static void add(View view) {
        WINDOWS.add(view);
    }

    /** The shown window of that class, or null when none is on screen. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getNativeWindow(Class<T> type) {
        WINDOWS.removeIf(view -> view.getParent() == null);
        for (View view : WINDOWS) {
            if (type.isInstance(view)) {
                return (T) view;
            }
        }
        return null;
    }
}
