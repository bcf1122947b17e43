package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The SDK's one Volley queue, made on first use. */
public final class NetworkUtils {
    private static RequestQueue queue;

    private NetworkUtils() {
    }

    public static synchronized void add(Request<?> request) {
        if (queue == null) {
            queue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        queue.add(request);
    }
}
