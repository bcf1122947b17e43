package com.milavia.sdk.base.http;

import com.lorlabex.tools.http.KGRequestBody;

/**
 * A fun base request body, sent as a KG request body.
 */
public class FunRequestBody extends KGRequestBody {
    public static FunRequestBody createJsonBody(String json) {
        FunRequestBody body = new FunRequestBody();
        body.json(json);
        return body;
    }
}
