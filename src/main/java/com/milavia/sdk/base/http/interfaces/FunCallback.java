package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunResponse;

/**
 * The answer to a fun base request.
 */
public interface FunCallback {
    void onResponse(FunResponse response);

    void onFailure(FunHttpException e);
}
