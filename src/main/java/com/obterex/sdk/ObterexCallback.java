package com.obterex.sdk;

import org.json.JSONObject;

/**
 * The answer to an SDK call: its result, or the error that ended it.
 */
public interface ObterexCallback {
    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
