// Stand-in for Google Play Billing's SkuDetails (not served here): the older form of a catalogue product.
package com.android.billingclient.api;

public final class SkuDetails {
    final ProductDetails product;

    /**
     * Built from a ProductDetails here, whereas Play Billing's SkuDetails is built from the
     * product's JSON string.
     */
    SkuDetails(ProductDetails product) {
        this.product = product;
    }

    public String getSku() {
        return product.getProductId();
    }

    public String getType() {
        return product.getProductType();
    }

    public String getTitle() {
        return product.getTitle();
    }

    public String getDescription() {
        return product.getDescription();
    }

    public String getPriceCurrencyCode() {
        return product.price.getPriceCurrencyCode();
    }

    public String getPrice() {
        return product.price.getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return product.price.getPriceAmountMicros();
    }
}
