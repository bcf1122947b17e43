package com.milavia.sdk.base.http;

import com.lorlabex.tools.http.KGResponse;
import com.milavia.sdk.base.utils.FunJson;

import org.json.JSONObject;

/**
 * The answer to a fun base request.
 */
public final class FunResponse {
    private final KGResponse response;

    public FunResponse(KGResponse response) {
        this.response = response;
    }

    /** The body as a JSON object; a body that is not one gives an empty object. */
    public JSONObject bodyJson() {
        return FunJson.toJObject(response.string());
    }
}
