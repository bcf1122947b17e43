package com.obterex.sdk.payment.rustoreiab.callback;

import com.obterex.sdk.payment.StoreIabHelper;

/** The RuStore bridge's callback: the four answers of its store helper. */
public interface RuStoreCallback extends StoreIabHelper.Callback {
}
