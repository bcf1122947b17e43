// Stand-in for the VK SDK's API settings (com.vk.api.sdk.VKApiConfig): the API version.
package com.vk.api.sdk;

public final class VKApiConfig {
    private final String version;

    public VKApiConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
