/*
 * Builds and sends one HTTP call with HttpURLConnection. The fluent setters fill the fields, and
 * start hands startOnCurrentThread to a new thread. That thread runs execute once, plus up to
 * retryCount more times while the answer is not 2xx, and deliver then passes the last answer to
 * the callback. A connection failure never throws out; it becomes a response with code -1 and the
 * exception's text as its message.
 */
package com.lorlabex.tools.http;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request on HttpURLConnection, built step by step. Its callback runs on the UI thread
 * unless {@link #backOnThread} is set; a failed attempt is retried retryCount times.
 */
public class KGRequest {
    private static final String TAG = "KGRequest";
    private String url;
    private String method = "GET";
    private KGRequestBody body;
    /**
     * Headers keep the order they were added in; adding a name again replaces its earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * The same number of milliseconds bounds both connecting and reading.
     */
    private int timeout = 15000;
    private Callback callback;
    private boolean backOnThread;
    private int retryCount;
    private long retryInterval;

    public KGRequest url(String url) {
        this.url = url;
        return this;
    }

    public KGRequest post() {
        method = "POST";
        return this;
    }

    public KGRequest get() {
        method = "GET";
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        this.body = body;
        return this;
    }

    public KGRequest addHeader(String name, String value) {
        headers.put(name, value == null ? "" : value);
        return this;
    }

    public KGRequest timeout(int millis) {
        timeout = millis;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public KGRequest backOnThread() {
        backOnThread = true;
        return this;
    }

    public KGRequest retryCount(int count) {
        retryCount = count;
        return this;
    }

    public KGRequest retryInterval(long millis) {
        retryInterval = millis;
        return this;
    }

    /** Sends on a new thread. */
    public void start() {
        // Returns at once; the answer arrives later through the callback.
        ThreadUtil.start(this::startOnCurrentThread);
    }

    /** Sends on this thread, with its retries. */
    public void startOnCurrentThread() {
        KGResponse response = execute();
        // With retryCount 2 and every attempt failing, execute runs three times with retryInterval
        // between them; a 2xx answer ends the loop early.
        for (int i = 0; i < retryCount && !isSuccess(response); i++) {
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // An interrupt during the pause restores the interrupt flag and stops retrying, so
                // the last failed answer is still delivered.
                Thread.currentThread().interrupt();
                break;
            }
            response = execute();
        }
        deliver(response);
    }

    private static boolean isSuccess(KGResponse response) {
        return response.code() >= 200 && response.code() < 300;
    }

    private void deliver(KGResponse response) {
        // Without a callback, the answer is dropped after all attempts.
        if (callback == null) {
            return;
        }
        Runnable answer = () -> {
            if (isSuccess(response)) {
                callback.onResponse(response);
            } else {
                callback.onError(response);
            }
        };
        if (backOnThread) {
            answer.run();
        } else {
            ThreadUtil.runOnUI(answer);
        }
    }

    private KGResponse execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body is written only for POST; a GET never sends it. The body's content type
            // replaces any Content-Type header added earlier.
            if (body != null && "POST".equals(method)) {
                byte[] bytes = body.bytes();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Codes 400 and up carry their body on the error stream, which can be null; readAll
            // turns a null stream into an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new KGResponse(code, connection.getResponseMessage(), readAll(in));
        } catch (IOException | RuntimeException e) {
            KGLog.w(TAG, "request failed: " + url, e);
            return new KGResponse(-1, String.valueOf(e), null);
        } finally {
            if (connection != null) {
                // The connection is released on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        // The stream is closed once it has been copied in 8 KiB chunks.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
