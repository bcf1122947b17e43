// Stand-in for the VK SDK's API answer parser (com.vk.api.sdk.VKApiResponseParser).
package com.vk.api.sdk;

public interface VKApiResponseParser<T> {
    T parse(String response);
}
