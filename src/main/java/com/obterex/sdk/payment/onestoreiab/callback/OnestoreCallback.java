package com.obterex.sdk.payment.onestoreiab.callback;

import com.obterex.sdk.payment.StoreIabHelper;

/** The ONE store bridge's callback: the four answers of its store helper. */
public interface OnestoreCallback extends StoreIabHelper.Callback {
}
