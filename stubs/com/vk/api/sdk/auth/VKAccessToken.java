// Stand-in for the VK SDK's session token (com.vk.api.sdk.auth.VKAccessToken): the signed-in user's id,
// access token and email; valid when it has both a user and a token.
package com.vk.api.sdk.auth;

public final class VKAccessToken {
    private final int userId;
    private final String accessToken;
    private final String email;

    public VKAccessToken(int userId, String accessToken, String email) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.email = email;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmail() {
        return email;
    }

    public boolean isValid() {
        return userId > 0 && accessToken != null && !accessToken.isEmpty();
    }

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + ", email=" + email + "}";
    }
}
