// Stand-in for the game maker's device-token service: POST <smPrivateHost>/decdevicetoken with
// {"app_id", "device_token_type": "sm", "fp_device_token"} answers {"code": 0, "data":
// {"fp_device_id"}}, the id derived from the app and the token (the same token, the same id).
package standin;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class DeviceTokenServer {
    private DeviceTokenServer() {
    }

    public static void start() {
        LoopbackServer.handle("/decdevicetoken", exchange -> {
            JSONObject answer = new JSONObject();
            try {
                JSONObject request = new JSONObject(LoopbackServer.body(exchange));
                String token = request.optString("fp_device_token");
                if (!"sm".equals(request.optString("device_token_type")) || token.isEmpty()) {
                    answer.put("code", 1).put("message", "an sm fp_device_token is required");
                } else {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                            (request.optString("app_id") + "|" + token).getBytes(StandardCharsets.UTF_8));
                    String id = "fp" + String.format("%064x", new BigInteger(1, digest)).substring(0, 30);
                    answer.put("code", 0).put("data", new JSONObject().put("fp_device_id", id));
                }
                LoopbackServer.reply(exchange, 200, answer.toString());
            } catch (Exception e) {
                LoopbackServer.reply(exchange, 400, String.valueOf(e));
            }
        });
    }
}
