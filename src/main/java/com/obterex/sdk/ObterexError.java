/*
 * Gives each SDK failure a fixed int code and a message, grouped by the thousands digit: 1
 * unspecific, 2 config, 3 account, 4 payment (40xx server, 41xx in-app billing, 42xx Google
 * billing) and 5 social sign-in. fromCode scans the constants to map a code back, and toJsonString
 * serialises one for callers that pass errors on as JSON.
 */
package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's errors, each with its int code and message. Servers answer these codes (the passport's
 * "error" field), which fromCode turns back into the error.
 */
public enum ObterexError {
    /**
     * As fromCode's fallback, code 1000 also stands for any code that no constant here lists.
     */
    ErrorUnspecific(1000, "Unspecific error"),
    FailedToConnectToConfigServer(2001, "Failed to connect to the config server"),
    InvalidConfigRequestData(2002, "Invalid config request data"),
    FailedToParseConfig(2003, "Failed to parse the config"),
    FailedToConnectToAccountServer(3001, "Failed to connect to the account server"),
    FailedToParseAccountResponse(3002, "Failed to parse the account server's response"),
    AccountInvalidSession(3003, "The session is invalid or has expired"),
    AccountWrongCredentials(3004, "Wrong email or password"),
    AccountEmailRegistered(3005, "The email is already registered"),
    AccountNotFound(3006, "No account has that email"),
    AccountAlreadyBound(3007, "That account is bound to another user"),
    AccountNotBound(3008, "That account is not bound to this user"),
    AccountNotLoggedIn(3009, "No user is logged in"),
    FailedToConnectPaymentServer(4001, "Failed to connect to the payment server"),
    UnsuccessfulPaymentResponsedata(4002, "Unsuccessful payment response data"),
    InitIabFailed(4101, "Failed to initialize in-app billing"),
    IabFailedToBuy(4102, "In-app billing failed to buy"),
    IabUserCanceled(4103, "In-app billing canceled by the user"),
    IabFailedToConsume(4104, "In-app billing failed to consume"),
    InitGoogleIabFailed(4201, "Failed to initialize Google in-app billing"),
    GoogleIabFailedToBuy(4202, "Google in-app billing failed to buy"),
    GoogleIabUserCanceled(4203, "Google in-app billing canceled by the user"),
    GoogleIabItemUnavailable(4204, "Google in-app billing item unavailable"),
    GoogleIabAlreadyOwned(4205, "Google in-app billing item already owned"),
    GoogleIabFailedToConsume(4206, "Google in-app billing failed to consume"),
    SocialHelperUnavailable(5001, "No social helper for this account type"),
    VkException(5101, "VK login failed"),
    WechatLoginFailed(5201, "WeChat login failed"),
    WechatUserCancel(5202, "WeChat login canceled by the user"),
    WechatGetUserDataFailed(5203, "Failed to get the WeChat user's data"),
    MGLoginUnavailable(5301, "MG login is not part of this SDK"),
    FPLoginUnavailable(5302, "The FP account window is not part of this SDK");

    /**
     * Codes must stay unique: fromCode returns the first constant in declaration order whose code
     * matches, so a duplicate would hide the later one.
     */
    private final int code;
    private final String message;

    ObterexError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getIntValue() {
        return code;
    }

    public String getErrorMsg() {
        return message;
    }

    /** {"code": int, "message": text}. */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put returns the same object, so the two keys chain; AccountNotFound gives
            // code 3006 and message "No account has that email".
            json.put("code", code).put("message", message);
        } catch (JSONException ignored) {
            // keys and values are never null
        }
        return json.toString();
    }

    /** The error with that code; an unknown code gives ErrorUnspecific. */
    public static ObterexError fromCode(int code) {
        // values() yields a fresh array of all 32 constants on each call, so the lookup is a
        // linear scan. For example, fromCode(3004) returns AccountWrongCredentials, and
        // fromCode(9999) falls through to ErrorUnspecific.
        for (ObterexError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return ErrorUnspecific;
    }
}
