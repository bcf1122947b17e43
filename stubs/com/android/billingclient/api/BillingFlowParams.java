// Stand-in for Google Play Billing's BillingFlowParams (not served here): the product to buy and the game's account id.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    ProductDetails product;
    String accountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setObfuscatedAccountId(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.product = list.get(0).product;
            return this;
        }

        public Builder setSkuDetails(SkuDetails sku) {
            params.product = sku.product;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetails product;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails product) {
                params.product = product;
                return this;
            }

            /** The stand-in's subscriptions have one offer. */
            public Builder setOfferToken(String offerToken) {
                // The token is ignored, where Play uses it to choose which subscription offer is
                // bought.
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
