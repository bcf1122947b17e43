package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/** A Volley text request with form parameters (null: none) and a settable timeout. */
public class ObterexStringRequest extends StringRequest {
    private final Map<String, String> params;

    public ObterexStringRequest(int method, String url, Map<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /** One try, waiting at most this long. */
    public void setTimeoutMillis(int timeoutMillis) {
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }
}
