package com.obterex.device.fingerprint;

/**
 * The device finger's public face: hands each call on to {@link FPDeviceFingerInternal}.
 */
public final class FPDeviceFinger {
    private FPDeviceFinger() {
    }

    /** Starts the SM service with the config's SM fields; results come to the callback. */
    public static void initDeviceFinger(String config, DeviceFingerCallback callback) {
        FPDeviceFingerInternal.INSTANCE.initDeviceFinger(config, callback);
    }

    public static void registerCallback(DeviceFingerCallback callback) {
        FPDeviceFingerInternal.INSTANCE.registerCallback(callback);
    }
}
