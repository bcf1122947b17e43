package com.lorlabex.tools;

import android.view.View;

/**
 * View helpers.
 */
public final class VTools {
    private VTools() {
    }

    /** A new id, unique in this process (also used as a request code). */
    public static int getId() {
        return View.generateViewId();
    }
}
