// Stand-in for Google Play Billing's Purchase (not served here): a paid purchase of the stand-in service. It
// has no signing key, so its signature is empty.
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    final ProductDetails product;
    private final String accountId;
    private final String orderId = "GPA." + UUID.randomUUID();
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    private final String originalJson;

    Purchase(ProductDetails product, String accountId, String packageName) {
        this.product = product;
        this.accountId = accountId;
        originalJson = new JSONObject(Map.of("orderId", orderId, "packageName", packageName,
                "productId", product.getProductId(), "purchaseTime", purchaseTime, "purchaseState", 0,
                "purchaseToken", purchaseToken, "obfuscatedAccountId", accountId, "autoRenewing", isAutoRenewing())).toString();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public List<String> getProducts() {
        return List.of(product.getProductId());
    }

    public List<String> getSkus() {
        return getProducts();
    }

    /**
     * Always PURCHASED, where Play's purchases can also be PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(product.getProductType());
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(accountId);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    public String getDeveloperPayload() {
        return "";
    }
}
