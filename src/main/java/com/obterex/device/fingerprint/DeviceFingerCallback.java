package com.obterex.device.fingerprint;

/**
 * Results of the device finger: the fp device id, the SM device token, or an error.
 */
public interface DeviceFingerCallback {
    void onDeviceId(String value);

    void onDeviceToken(String value);

    void onError(String error);
}
