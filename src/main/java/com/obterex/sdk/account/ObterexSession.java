package com.obterex.sdk.account;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * A passport session: the account's fpid and session key, whether the account was new at this
 * login, the type it logged in with and its bound accounts (platform name: platform id or email).
 */
public class ObterexSession {
    final String fpid;
    final String sessionKey;
    final boolean newUser;
    final ObterexAccountType type;
    final JSONObject bindings;

    ObterexSession(String fpid, String sessionKey, boolean newUser, ObterexAccountType type, JSONObject bindings) {
        this.fpid = fpid;
        this.sessionKey = sessionKey;
        this.newUser = newUser;
        this.type = type;
        this.bindings = bindings != null ? bindings : new JSONObject();
    }

    /** The stored form (toJsonString) read back; null for none or bad text. */
    static ObterexSession fromJsonString(String text) {
        JSONObject json = text == null ? null : JsonUtil.buildJSONObject(text);
        if (json == null || !json.has("fpid")) {
            return null;
        }
        return new ObterexSession(json.optString("fpid"), json.optString("session_key"), "1".equals(json.optString("is_new_user")),
                ObterexAccountType.fromString(json.optString("account_type")), json.optJSONObject("bindings"));
    }

    /** As loginWithU8 sends a session, is_new_user "1" or "0", with the account type and bindings. */
    public JSONObject toJson() {
        JSONObject json = JsonUtil.put(null, "fpid", fpid);
        JsonUtil.put(json, "session_key", sessionKey);
        JsonUtil.put(json, "is_new_user", newUser ? "1" : "0");
        JsonUtil.put(json, "account_type", type == null ? "" : type.getSocialPlatform());
        JsonUtil.put(json, "bindings", bindings);
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
