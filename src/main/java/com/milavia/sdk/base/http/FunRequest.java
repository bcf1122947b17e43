package com.milavia.sdk.base.http;

/**
 * A fun base request: its url, a body (POST when given, else GET) and whether the answer comes
 * on the UI thread.
 */
public final class FunRequest {
    private final String url;
    private final FunRequestBody body;
    private final boolean toUIThread;

    private FunRequest(Builder builder) {
        url = builder.url;
        body = builder.body;
        toUIThread = builder.toUIThread;
    }

    public String url() {
        return url;
    }

    public FunRequestBody body() {
        return body;
    }

    public boolean isToUIThread() {
        return toUIThread;
    }

    public static final class Builder {
        private String url;
        private FunRequestBody body;
        private boolean toUIThread;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder post(FunRequestBody body) {
            this.body = body;
            return this;
        }

        public Builder toUIThread() {
            toUIThread = true;
            return this;
        }

        public FunRequest build() {
            return new FunRequest(this);
        }
    }
}
