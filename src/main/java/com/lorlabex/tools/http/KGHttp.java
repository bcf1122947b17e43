package com.lorlabex.tools.http;

/**
 * The queue of KG requests.
 */
public final class KGHttp {
    private KGHttp() {
    }

    public static void add(KGRequest request) {
        request.start();
    }
}
