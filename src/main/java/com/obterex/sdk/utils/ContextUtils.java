package com.obterex.sdk.utils;

import android.app.Activity;

import com.lorlabex.tools.KGTools;
import com.obterex.sdk.internal.UserInfo;

/**
 * The game's identity (game id and key from the manifest's meta-data), the host's activity and
 * the current user.
 */
public final class ContextUtils {
    public static String gameId;
    private static String gameKey;
    private static String domain;
    private static Activity activity;
    private static UserInfo currentUser;

    private ContextUtils() {
    }

    /** Keeps the host's activity and reads the game's settings; the start calls it first. */
    public static void initialize(Activity hostActivity) {
        activity = hostActivity;
        gameId = DeviceUtils.getAndroidActivityMetadataValue("GameId");
        gameKey = DeviceUtils.getAndroidActivityMetadataValue("GameKey");
        domain = DeviceUtils.getAndroidActivityMetadataValue("Domain");
    }

    /** The host's current activity, else the one given to the start. */
    public static Activity getCurrentActivity() {
        Activity current = KGTools.getActivity();
        return current != null ? current : activity;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static String getDomain() {
        return domain;
    }

    /** The user logged in last, null before any login. */
    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo user) {
        currentUser = user;
    }
}
