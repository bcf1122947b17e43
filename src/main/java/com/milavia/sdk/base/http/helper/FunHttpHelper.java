/*
 * Turns a FunRequest into a KGRequest and maps its answers. A 2xx answer becomes a FunResponse;
 * anything else becomes a FunHttpException with the code and message, and the message is the
 * exception's text when no connection was made.
 */
package com.milavia.sdk.base.http.helper;

import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;

/**
 * Sends fun base requests through {@link KGRequest}.
 */
public final class FunHttpHelper {
    private FunHttpHelper() {
    }

    public static void send(FunRequest request, final FunCallback callback) {
        KGRequest kgRequest = new KGRequest().url(request.url()).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                callback.onResponse(new FunResponse(response));
            }

            @Override
            public void onError(KGResponse response) {
                callback.onFailure(new FunHttpException(response.code(), response.message()));
            }
        });
        // A body switches the request to POST; without one it stays GET.
        if (request.body() != null) {
            kgRequest.post().body(request.body());
        }
        // Unless the UI thread is asked for, the callback runs on the request's own background
        // thread.
        if (!request.isToUIThread()) {
            kgRequest.backOnThread();
        }
        kgRequest.start();
    }
}
