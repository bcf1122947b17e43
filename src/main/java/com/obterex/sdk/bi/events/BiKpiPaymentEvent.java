/*
 * Builds the Core-tagged form of a payment event. It uses the same event name and property keys as
 * the Finance payment, but the Core tag makes the base constructor stamp the KPI loop_id. The
 * shared device and user fields are gathered first, then the purchase arguments are added to
 * properties.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String amount,
                             String currency,
                             String iapProductId,
                             String iapProductName,
                             String iapProductType,
                             String transactionId,
                             String payment_processor,
                             String dCurrencyReceivedType,
                             String mCurrencyReceived,
                             String cItemsReceived) {

        super("payment", EventTag.Core);

        try {
            // Values go in unchanged and after the base fields, so they replace same-named
            // extended properties, and a null argument leaves its key out.
            properties.put("amount", amount);
            properties.put("currency", currency);

            properties.put("iap_product_id", iapProductId);
            properties.put("iap_product_name", iapProductName);
            properties.put("iap_product_type", iapProductType);
            properties.put("transaction_id", transactionId);
            properties.put("payment_processor", payment_processor);
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("c_items_received", cItemsReceived);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
