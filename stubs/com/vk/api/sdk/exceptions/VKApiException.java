// Stand-in for the VK SDK's API failure (com.vk.api.sdk.exceptions.VKApiException).
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }
}
