package com.lorlabex.tools.http;

/**
 * The answer to a {@link KGRequest}: onResponse for a 2xx answer, onError for any other answer
 * or a failed connection (code -1), once the retries are used up.
 */
public interface Callback {
    void onResponse(KGResponse response);

    void onError(KGResponse response);
}
