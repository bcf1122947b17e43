// Stand-in for the VK SDK's permission scopes (com.vk.api.sdk.auth.VKScope): those the code asks for.
package com.vk.api.sdk.auth;

public enum VKScope {
    FRIENDS, WALL, EMAIL, PHONE, OFFLINE
}
