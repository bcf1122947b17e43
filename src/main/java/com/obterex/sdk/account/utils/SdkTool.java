package com.obterex.sdk.account.utils;

import com.obterex.sdk.account.ObterexAccountType;

/**
 * Small helpers of the account's BI events.
 */
public final class SdkTool {
    private SdkTool() {
    }

    public static String fixNull(String text) {
        return text == null ? "" : text;
    }

    /** The type's name in BI events (its platform name), "" for none. */
    public static String toBiName(ObterexAccountType type) {
        return type == null ? "" : type.getSocialPlatform();
    }
}
