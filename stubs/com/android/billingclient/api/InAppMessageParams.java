// Stand-in for Google Play Billing's InAppMessageParams (not served here): its own builder.
package com.android.billingclient.api;

public final class InAppMessageParams {
    public @interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static InAppMessageParams newBuilder() {
        return new InAppMessageParams();
    }

    public InAppMessageParams addInAppMessageCategoryToShow(int category) {
        return this;
    }

    public InAppMessageParams build() {
        return this;
    }
}
