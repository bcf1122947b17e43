/*
 * Holds a POST body in one of two forms: ordered form fields, or a JSON text. Once the JSON text
 * is set, it decides both the bytes and the content type, and the fields are ignored.
 */
package com.lorlabex.tools.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request body: form fields, or a JSON text once {@link #json} is given.
 */
public class KGRequestBody {
    private final Map<String, String> fields = new LinkedHashMap<>();
    protected String json;

    public KGRequestBody add(String key, String value) {
        fields.put(key, value == null ? "" : value);
        return this;
    }

    /** Makes the body this JSON text (a JSONObject or its string). */
    public KGRequestBody json(Object json) {
        this.json = String.valueOf(json);
        return this;
    }

    String contentType() {
        return json != null ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded";
    }

    byte[] bytes() {
        if (json != null) {
            return json.getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are URL-encoded and joined with & in the order they were added,
                // so add("a","1").add("b","x y") gives "a=1&b=x+y".
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }
}
