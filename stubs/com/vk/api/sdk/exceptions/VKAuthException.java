// Stand-in for the VK SDK's sign-in failure (com.vk.api.sdk.exceptions.VKAuthException): the page's
// error, "canceled" when the user left it.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {
    private final String authError;

    public VKAuthException(String authError) {
        super(authError);
        this.authError = authError;
    }

    public String getAuthError() {
        return authError;
    }
}
