package com.obterex.sdk.payment.onestoreiab.callback;

import com.obterex.sdk.payment.StoreIabHelper;

/** The Samsung bridge's callback: the four answers of its store helper. */
public interface SamsungCallback extends StoreIabHelper.Callback {
}
