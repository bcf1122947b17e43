package com.lorlabex.guard;

import org.json.JSONObject;

/**
 * The game's receiver of {@link KGGuard} results: JSON with "code", "message", "type" and, by
 * type, "data" or "validate".
 */
public interface OnGuardCallback {
    void onCallback(JSONObject result);
}
