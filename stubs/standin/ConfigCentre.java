// Stand-in for the game maker's config centre (not served here): at /config on the loopback host it
// checks the request's Authorization signature ("FP <game id>:" md5 of the form's values in key
// order, each followed by '#', then the game key) and answers the game's config set for its
// environment: AES-encrypted with the game key for config versions 3.0 and 4.0, plain otherwise.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ConfigCentre {
    public static final String PATH = "/config";
    /** The games it knows, by game id: their keys. */
    public static final Map<String, String> GAME_KEYS = new HashMap<>();
    /** The config sets, by "game id/environment". */
    public static final Map<String, String> CONFIG_SETS = new HashMap<>();
    /** Each device's first request time (ms), by android id: the install time it answers. */
    private static final Map<String, Long> INSTALLS = new HashMap<>();

    private ConfigCentre() {
    }

    /** Serves King of Avalon (game 1001, sandbox): BI, passport and payment on the loopback host. */
    public static void start() {
        GAME_KEYS.put("1001", "KoaGameKey0123456789abcdefghijkl");
        CONFIG_SETS.put("1001/sandbox", "{"
                + "\"bi\":{\"log_server_url\":\"" + LoopbackServer.BASE_URL + BiLogServer.PATH + "\","
                + "\"app_tag\":\"" + BiLogServer.APP_TAG + "\",\"app_key\":\"" + BiLogServer.APP_KEY + "\"},"
                + "\"passport\":{\"client_endpoint\":\"" + LoopbackServer.BASE_URL + "/passport\","
                + "\"global_endpoint\":\"" + LoopbackServer.BASE_URL + "/passport/global\","
                + "\"cn_endpoint\":\"" + LoopbackServer.BASE_URL + "/passport/cn\"},"
                + "\"account\":{\"session_refreshable\":true},"
                + "\"payment\":{\"server_endpoint_v2\":\"" + LoopbackServer.BASE_URL + "/payment\","
                + "\"adapters\":[\"googleiab\",\"aptoide\",\"onestoreiab\",\"rustoreiab\",\"samsungiab\"],"
                + "\"aptoide\":{\"payment_app_id\":\"koa.aptoide\",\"products\":[\"koa.gems.100\",\"koa.vip.subscription\"]},"
                + "\"onestoreiab\":{\"payment_app_id\":\"koa.onestore\",\"products\":[\"koa.gems.100\",\"koa.vip.subscription\"]},"
                + "\"rustoreiab\":{\"payment_app_id\":\"koa.rustore\",\"products\":[\"koa.gems.100\",\"koa.vip.subscription\"]},"
                + "\"samsungiab\":{\"payment_app_id\":\"koa.samsung\",\"products\":[\"koa.gems.100\",\"koa.vip.subscription\"]},"
                + "\"googleiab\":{\"payment_app_id\":\"koa.googleplay\",\"products\":[\"koa.gems.100\",\"koa.vip.subscription\"]}},"
                + "\"social\":{\"adapters\":[\"vk\",\"wechat\"],\"vk\":{},"
                + "\"wechat\":{\"app_id\":\"wxkoa1001\",\"app_key\":\"KoaWechatSecret\"}}}");
        LoopbackServer.handle(PATH, ConfigCentre::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new TreeMap<>();
            for (String pair : LoopbackServer.body(exchange).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String gameId = form.get("game_id");
            String key = GAME_KEYS.get(gameId);
            StringBuilder source = new StringBuilder();
            form.values().forEach(value -> source.append(value).append('#'));
            String expected = "FP " + gameId + ":" + md5(source.append(key));
            if (key == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                LoopbackServer.reply(exchange, 200, "{\"status\":0,\"error\":\"bad signature\"}");
                return;
            }
            String configSet = CONFIG_SETS.get(gameId + "/" + form.get("environment"));
            if (configSet == null) {
                LoopbackServer.reply(exchange, 200, "{\"status\":0,\"error\":\"no config set\"}");
                return;
            }
            JSONObject answer = new JSONObject().put("status", 1);
            String version = form.get("version");
            if ("3.0".equals(version) || "4.0".equals(version)) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                answer.put("config_set", Base64.getEncoder().encodeToString(cipher.doFinal(configSet.getBytes(StandardCharsets.UTF_8))));
                synchronized (INSTALLS) {
                    answer.put("ts", INSTALLS.computeIfAbsent(form.get("android_id"), id -> System.currentTimeMillis()));
                }
            } else {
                answer.put("config_set", new JSONObject(configSet));
            }
            LoopbackServer.reply(exchange, 200, answer.toString());
        } catch (Exception e) {
            LoopbackServer.reply(exchange, 500, String.valueOf(e));
        }
    }

    static String md5(CharSequence text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
