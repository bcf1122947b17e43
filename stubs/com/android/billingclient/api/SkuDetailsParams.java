// Stand-in for Google Play Billing's SkuDetailsParams (not served here): product ids and type; its own builder.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    List<String> skus;
    String type;

    public static SkuDetailsParams newBuilder() {
        return new SkuDetailsParams();
    }

    public SkuDetailsParams setSkusList(List<String> skus) {
        this.skus = skus;
        return this;
    }

    public SkuDetailsParams setType(String type) {
        this.type = type;
        return this;
    }

    public SkuDetailsParams build() {
        return this;
    }
}
