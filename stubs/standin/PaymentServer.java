// Stand-in for the game maker's payment verification server (not served here): at /payment on the
// loopback host it reads a request as the payment helpers build it (the body: Base64 of the JSON
// encrypted AES/CBC/PKCS5 with BasePaymentHelper's key and IV; header "auth": Base64 HMAC-SHA256
// of the plain JSON keyed with the md5 hex of the app id, which "sec-tag" carries as "<app id>-v1"),
// and answers as the helpers read it: Base64 of the encrypted {"status":1,"data":{...}}, or
// {"status":0,"error":...} for a body it cannot read, a wrong auth or an order a test refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PaymentServer {
    public static final String PATH = "/payment";
    /** BasePaymentHelper's AES key and IV, with which the store helpers encrypt. */
    static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    static final byte[] IV = "1234567890abcdef".getBytes(StandardCharsets.UTF_8);

    /** Requests received, read or not. */
    public static final AtomicInteger REQUESTS = new AtomicInteger();
    /** The plain bodies of the requests it verified (auth right, order not refused). */
    public static final List<JSONObject> VERIFIED = new CopyOnWriteArrayList<>();
    /** Orders (the request's "through_cargo") to refuse; tests add them. */
    public static final Set<String> REFUSED = new CopyOnWriteArraySet<>();

    private PaymentServer() {
    }

    /** Serves /payment, forgetting earlier requests and refusals. */
    public static void start() {
        REQUESTS.set(0);
        VERIFIED.clear();
        REFUSED.clear();
        LoopbackServer.handle(PATH, PaymentServer::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        REQUESTS.incrementAndGet();
        String answer;
        try {
            answer = check(exchange);
        } catch (Exception unreadable) {
            answer = "{\"status\":0,\"error\":\"unreadable request\"}";
        }
        try {
            LoopbackServer.reply(exchange, 200, Base64.getEncoder().encodeToString(
                    aes(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            LoopbackServer.reply(exchange, 500, String.valueOf(e));
        }
    }

    private static String check(HttpExchange exchange) throws Exception {
        String plain = new String(aes(Cipher.DECRYPT_MODE,
                Base64.getDecoder().decode(LoopbackServer.body(exchange).trim())), StandardCharsets.UTF_8);
        JSONObject body = new JSONObject(plain);
        String secTag = exchange.getRequestHeaders().getFirst("sec-tag");
        String appId = secTag != null && secTag.endsWith("-v1")
                ? secTag.substring(0, secTag.length() - 3) : body.optString("appid");
        if (!hmac(ConfigCentre.md5(appId), plain).equals(exchange.getRequestHeaders().getFirst("auth"))) {
            return "{\"status\":0,\"error\":\"bad auth\"}";
        }
        if (REFUSED.contains(body.optString("through_cargo"))) {
            return "{\"status\":0,\"error\":\"order refused\"}";
        }
        VERIFIED.add(body);
        return new JSONObject().put("status", 1).put("data", new JSONObject()
                .put("product_id", body.opt("product_id"))
                .put("through_cargo", body.opt("through_cargo"))
                .put("amount", body.opt("amount"))
                .put("currency_code", body.opt("currency_code"))).toString();
    }

    private static byte[] aes(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(input);
    }

    private static String hmac(String key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
