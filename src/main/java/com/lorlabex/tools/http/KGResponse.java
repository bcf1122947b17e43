package com.lorlabex.tools.http;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * An HTTP answer: its code (-1 when no connection was made), message and body.
 */
public class KGResponse {
    private final int code;
    private final String message;
    private final byte[] body;

    KGResponse(int code, String message, byte[] body) {
        this.code = code;
        this.message = message;
        this.body = body == null ? new byte[0] : body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public byte[] toByteArray() {
        return body;
    }

    public String string() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object; a body that is not one gives an empty object. */
    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(string());
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + code + ", message=" + message + ", body=" + string() + "}";
    }
}
