package com.lorlabex.tools.http;

/**
 * A JSON request body, "{}" until {@link #json} gives it a text.
 */
public class KGJsonBody extends KGRequestBody {
    public KGJsonBody() {
        json = "{}";
    }
}
