// Stand-in for Google Play Billing's ProductDetails (not served here): a product of the stand-in service's catalogue, an in-app
// product with a one-time price or a subscription with one offer of one pricing phase.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    final OneTimePurchaseOfferDetails price;

    ProductDetails(String productId, String productType, String title, String description, String currency, long micros) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        price = new OneTimePurchaseOfferDetails(currency, micros);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? price : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? List.of(new SubscriptionOfferDetails()) : null;
    }

    public static class PricingPhase {
        private final String currency;
        private final long micros;

        PricingPhase(String currency, long micros) {
            this.currency = currency;
            this.micros = micros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getFormattedPrice() {
            // Formats with US conventions from the micros, so 990000 micros in USD gives $0.99,
            // where Play returns the price string the store formats for the user's locale.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(micros / 1_000_000.0);
        }
    }

    public static final class OneTimePurchaseOfferDetails extends PricingPhase {
        OneTimePurchaseOfferDetails(String currency, long micros) {
            super(currency, micros);
        }
    }

    public final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return List.of(price);
        }
    }

    public final class SubscriptionOfferDetails {
        public String getOfferToken() {
            // A readable token built from the product id, where Play's offer tokens are opaque
            // strings.
            return productId + ":monthly";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }
}
