/*
 * Records an in-game currency or item exchange as a Finance-tagged transaction event. The eight
 * received, spent, action and item arguments are added to the properties built by the base
 * constructor. No loop_id is attached, because the tag is Finance.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiFinanceTransactionEvent extends BiBaseEvent {

    public BiFinanceTransactionEvent(String dCurrencyReceivedType,
                                     String mCurrencyReceived,
                                     String dCurrencySpentType,
                                     String mCurrencySpent,
                                     String dTransactionType,
                                     String dAction,
                                     String cItemsReceived,
                                     String cItemsUsed) {

        super("transaction", EventTag.Finance);

        try {
            // Each argument is stored unchanged. A null one leaves its key out, and any same-named
            // key from extended properties is replaced.
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("d_currency_spent_type", dCurrencySpentType);
            properties.put("m_currency_spent", mCurrencySpent);
            properties.put("d_transaction_type", dTransactionType);
            properties.put("d_action", dAction);
            properties.put("c_items_received", cItemsReceived);
            properties.put("c_items_used", cItemsUsed);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
