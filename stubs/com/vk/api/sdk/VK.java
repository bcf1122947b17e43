// Stand-in for the VK SDK's entry (com.vk.api.sdk.VK; the SDK is not served here). login starts the
// VK sign-in page for a result (ACTION_AUTH, request code AUTH_REQUEST_CODE); the page (played by the
// caller) answers RESULT_OK with the signed-in account's user id, access token and email, or an
// error, or RESULT_CANCELED. onActivityResult turns that answer into the session's token.
// execute runs an API command on a thread against the stand-in API (VKApiManager) and answers on the
// main thread. USERS are the VK accounts that API knows.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VK {
    public static final String ACTION_AUTH = "com.vk.api.sdk.action.AUTH";
    public static final int AUTH_REQUEST_CODE = 282;
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";
    /** The accounts the stand-in API knows, by user id: first and last name. */
    public static final Map<Integer, String[]> USERS = new ConcurrentHashMap<>();

    static volatile VKAccessToken token;
    private static VKApiManager apiManager = new VKApiManager(new VKApiConfig("5.131"));

    private VK() {
    }

    public static void initialize(Context context) {
        apiManager = new VKApiManager(new VKApiConfig("5.131"));
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        StringBuilder scope = new StringBuilder();
        for (VKScope item : scopes) {
            scope.append(scope.length() == 0 ? "" : ",").append(item.name().toLowerCase());
        }
        activity.startActivityForResult(new Intent(ACTION_AUTH).putExtra(EXTRA_SCOPES, scope.toString()), AUTH_REQUEST_CODE);
    }

    /** Handles the sign-in page's answer; false when the result is not the page's. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onLoginFailed(new VKAuthException("canceled"));
        } else if (data.hasExtra(EXTRA_ERROR)) {
            callback.onLoginFailed(new VKAuthException(data.getStringExtra(EXTRA_ERROR)));
        } else {
            token = new VKAccessToken(data.getIntExtra(EXTRA_USER_ID, 0),
                    data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_EMAIL));
            callback.onLogin(token);
        }
        return true;
    }

    public static boolean isLoggedIn() {
        VKAccessToken current = token;
        return current != null && current.isValid();
    }

    public static void logout() {
        token = null;
    }

    public static <T> void execute(ApiCommand<T> command, VKApiCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = command.execute(apiManager);
                main.post(() -> callback.success(result));
            } catch (Exception e) {
                main.post(() -> callback.fail(e));
            }
        }).start();
    }
}
