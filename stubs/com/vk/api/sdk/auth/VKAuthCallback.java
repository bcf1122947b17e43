// Stand-in for the VK SDK's sign-in callback (com.vk.api.sdk.auth.VKAuthCallback).
package com.vk.api.sdk.auth;

import com.vk.api.sdk.exceptions.VKAuthException;

public interface VKAuthCallback {
    void onLogin(VKAccessToken token);

    void onLoginFailed(VKAuthException exception);
}
