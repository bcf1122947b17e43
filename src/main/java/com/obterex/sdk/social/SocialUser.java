/*
 * Holds one signed-in social user and turns it into the JSON that social login answers with. Every
 * field is final and set only by the constructor. toJson builds a new object on each call.
 */
package com.obterex.sdk.social;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/** The user a social platform signed in: its id, profile and access token. */
public final class SocialUser {
    private final String uid;
    private final String avatar;
    private final String name;
    private final String gender;
    private final String email;
    private final String accessToken;

    /**
     * Fields are stored as given; nothing here checks them for null.
     */
    public SocialUser(String uid, String avatar, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.avatar = avatar;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    /** {"uid", "avatar", "name", "gender", "email", "access_token"}. */
    public JSONObject toJson() {
        // Returns a new object on each call, so a caller that changes it leaves this user
        // unchanged.
        JSONObject json = JsonUtil.put(null, "uid", uid);
        JsonUtil.put(json, "avatar", avatar);
        JsonUtil.put(json, "name", name);
        JsonUtil.put(json, "gender", gender);
        JsonUtil.put(json, "email", email);
        JsonUtil.put(json, "access_token", accessToken);
        return json;
    }
}
