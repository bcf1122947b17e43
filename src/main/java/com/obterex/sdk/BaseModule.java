package com.obterex.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A module of the SDK, started with its section of the config set. The start and the account's
 * login hand on the host's events through the hooks below.
 */
public abstract class BaseModule {
    protected JSONObject moduleConfig;
    protected boolean moduleInitialized;

    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public void setModuleInitialized(boolean moduleInitialized) {
        this.moduleInitialized = moduleInitialized;
        if (!moduleInitialized) {
            moduleConfig = null;
        }
    }

    public JSONObject getModuleConfig() {
        return moduleConfig;
    }

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
