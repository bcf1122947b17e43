package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * The SDK's one Volley queue, made on first use: HttpURLConnection, no response cache (its
 * requests are sign-ins and verifications).
 */
public final class NetworkUtils {
    private static RequestQueue queue;

    private NetworkUtils() {
    }

    public static synchronized void add(Request<?> request) {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        queue.add(request);
    }
}
