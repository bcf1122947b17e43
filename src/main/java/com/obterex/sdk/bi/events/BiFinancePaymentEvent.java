/*
 * Records a purchase as a Finance-tagged payment event. The base constructor collects the shared
 * device and user fields, then the ten purchase arguments are written into properties as given.
 * Finance events get no loop_id, unlike the Core-tagged KPI payment, which uses the same event
 * name and keys.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiFinancePaymentEvent extends BiBaseEvent {

    public BiFinancePaymentEvent(String amount,
                                 String currency,
                                 String sku,
                                 String iapProductName,
                                 String iapProductType,
                                 String transactionId,
                                 String paymentProcessor,
                                 String dCurrencyReceivedType,
                                 String mCurrencyReceived,
                                 String cItemsReceived) {

        super("payment", EventTag.Finance);

        try {
            // These keys are written after the base fields, so they replace any same-named
            // extended property, and a null argument leaves its key out. sku is sent as
            // iap_product_id.
            properties.put("amount", amount);
            properties.put("currency", currency);

            properties.put("iap_product_id", sku);
            properties.put("iap_product_name", iapProductName);
            properties.put("iap_product_type", iapProductType);
            properties.put("transaction_id", transactionId);
            properties.put("payment_processor", paymentProcessor);
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("c_items_received", cItemsReceived);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
