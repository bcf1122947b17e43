// Stand-in for the VK SDK's API manager (com.vk.api.sdk.VKApiManager) and, behind it, the VK API
// (not reachable here): users.get answers the signed-in user's entry ({"response":[{id, first_name,
// last_name}]}, an empty list for an account VK.USERS does not hold); without a session, or for
// another method, it fails as the API does.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VKApiManager {
    private final VKApiConfig config;

    public VKApiManager(VKApiConfig config) {
        this.config = config;
    }

    public VKApiConfig getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws VKApiException {
        if (!VK.isLoggedIn()) {
            throw new VKApiException("User authorization failed: no access_token passed.");
        }
        if (!"users.get".equals(call.getMethod())) {
            throw new VKApiException("Unknown method passed: " + call.getMethod());
        }
        int id = VK.token.getUserId();
        String[] names = VK.USERS.get(id);
        JSONArray users = new JSONArray();
        try {
            if (names != null) {
                users.put(new JSONObject().put("id", id).put("first_name", names[0]).put("last_name", names[1]));
            }
            return parser.parse(new JSONObject().put("response", users).toString());
        } catch (JSONException e) {
            throw new VKApiException(e.toString());
        }
    }
}
