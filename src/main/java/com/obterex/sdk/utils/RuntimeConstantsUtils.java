package com.obterex.sdk.utils;

/**
 * The runtime settings: environment, config version and config endpoint from the manifest's
 * meta-data; the passport endpoint from the config set, set by the start.
 */
public final class RuntimeConstantsUtils {
    private static String passportClientEndpoint;

    private RuntimeConstantsUtils() {
    }

    public static String getEnvironment() {
        return DeviceUtils.getAndroidActivityMetadataValue("Environment");
    }

    public static String getConfigVersion() {
        return DeviceUtils.getAndroidActivityMetadataValue("ConfigVersion");
    }

    public static String getConfigEndpoint() {
        return DeviceUtils.getAndroidActivityMetadataValue("ConfigEndpoint");
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static void setPassportClientEndpoint(String endpoint) {
        passportClientEndpoint = endpoint;
    }
}
