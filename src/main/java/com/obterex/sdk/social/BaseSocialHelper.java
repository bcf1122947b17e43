package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * A social platform's sign-in, as BasePaymentHelper is a store's: each helper
 * com.obterex.sdk.social.&lt;name&gt;.Obterex&lt;Name&gt;Helper has getInstance(), takes its part of the
 * config set's "social" section in initialize, and answers login with the SocialUser's JSON.
 */
public abstract class BaseSocialHelper {
    protected boolean helperInitialized = false;
    protected JSONObject helperConfig;

    public String getHelperName() {
        return this.getClass().getSimpleName().replaceAll("Obterex|Helper", "").toLowerCase();
    }

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void setInitialized(boolean initialized) {
        helperInitialized = initialized;
        if (!initialized) {
            helperConfig = null;
        }
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    /** The platform's short name ("vk", "wx"). */
    public abstract String getPlatformName();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
