package com.obterex.sdk.bi;

import com.obterex.sdk.ObterexSdk;

/**
 * The BI events' app: the tag the config set gives.
 */
public final class BiEventQueue {
    private BiEventQueue() {
    }

    public static String getAppTag() {
        return ObterexSdk.biAppTag;
    }
}
