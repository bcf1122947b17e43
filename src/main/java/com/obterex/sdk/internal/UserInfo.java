package com.obterex.sdk.internal;

/**
 * The current user, set at login (ObterexSdk.logUserLogin).
 */
public class UserInfo {
    private final String uid;

    public UserInfo(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
