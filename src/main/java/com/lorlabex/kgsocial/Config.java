package com.lorlabex.kgsocial;

import android.net.Uri;
import android.text.TextUtils;

class Config {

    private final String sdkVersion;

    String baseUrl;
    String gameId;
    String deviceId;
    String deviceName;

    Config(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * args are key/value pairs. With an odd count all extras are dropped, and a pair with a null
     * key or value is skipped. Values are URL-encoded. For example, ("/client/faq", "lang", "en")
     * gives baseUrl/client/faq?gid=..&deviceId=..&deviceName=..&sdk=1.0&lang=en&time_stamp=<now ms>.
     */
    String buildUrl(String path, String...args) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(baseUrl);
        if (!TextUtils.isEmpty(path)) {
            sb.append(path);
        }
        sb.append("?gid="       ).append(Uri.encode(gameId    ));
        sb.append("&deviceId="  ).append(Uri.encode(deviceId  ));
        sb.append("&deviceName=").append(Uri.encode(deviceName));
        sb.append("&sdk="       ).append(Uri.encode(sdkVersion));

        if (args != null && args.length > 0 && args.length % 2 == 0) {
            for (int i = 0; i < args.length; i += 2) {
                if (args[i] != null && args[i + 1] != null) {
                    sb.append('&').append(args[i]).append('=').append(Uri.encode(args[i + 1]));
                }
            }
        }

        // Added last, so every call yields a different URL.
        sb.append("&time_stamp=").append(System.currentTimeMillis());

        return sb.toString();
    }
}
