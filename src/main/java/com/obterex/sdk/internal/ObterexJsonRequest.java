/*
 * Sends a Volley POST whose form body is the given map and turns the reply body into a JSONObject
 * for the listener. setAuth and setTimeoutMillis change the request before it runs, and Volley
 * reads getHeaders and getParams when it performs the request. A reply that can't be read as a
 * JSON object goes to the error listener instead.
 */
package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley form POST answered with JSON. setAuth sets its Authorization header (the signature of
 * its parameters); sign-in answers are never cached.
 */
public class ObterexJsonRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public ObterexJsonRequest(String url, Map<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        setShouldCache(false);
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    /** One try, waiting at most this long. */
    public void setTimeoutMillis(int timeoutMillis) {
        // Zero retries means the backoff multiplier never applies: with 5000 the request gets one
        // attempt, which fails after five seconds.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // With no auth the map is empty, so the request carries no Authorization header.
        return auth == null ? Collections.emptyMap() : Collections.singletonMap("Authorization", auth);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and falls back to UTF-8 when the
            // header names none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset or text that isn't a JSON object becomes a ParseError, so the
            // error listener gets it and this listener is never called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
