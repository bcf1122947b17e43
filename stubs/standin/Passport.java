// Stand-in for the game maker's passport (sign-in service; not served here): at /passport on the
// loopback host (every passport endpoint of the config set, regions included) it checks each form
// POST's Authorization, "FP <game id>:" HMAC-SHA256 with the game's key (ConfigCentre.GAME_KEYS) of the
// form's key=value pairs joined by '&' in their order, and runs its "method" on accounts kept in
// memory: {"status":1,"data":{fpid, session_key, is_new, created_ts, bindings}} or
// {"status":0,"error":code}. Each account gets a fresh fpid and session key; a refreshed key replaces
// the old one, which then no longer opens a session. /passport/verify plays a game server's check
// of an fpid and session key.
package standin;

import com.obterex.sdk.ObterexError;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Passport {
    public static final String PATH = "/passport";
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    /** Each device's express account: fpid by device id. */
    private static final Map<String, String> DEVICES = new HashMap<>();

    private static final class Account {
        final String fpid = String.valueOf(10_000_001 + ACCOUNTS.size());
        final long createdTs = System.currentTimeMillis() / 1000;
        final JSONObject bindings = new JSONObject();
        String sessionKey = UUID.randomUUID().toString().replace("-", "");
        String password;
    }

    private Passport() {
    }

    /** Serves the passport with no accounts. */
    public static synchronized void start() {
        ACCOUNTS.clear();
        DEVICES.clear();
        LoopbackServer.handle(PATH, Passport::serve);
    }

    private static synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new LinkedHashMap<>();
            StringBuilder signed = new StringBuilder();
            for (String pair : LoopbackServer.body(exchange).split("&")) {
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], "UTF-8");
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                form.put(key, value);
                signed.append(signed.length() == 0 ? "" : "&").append(key).append('=').append(value);
            }
            String gameId = form.get("game_id");
            String gameKey = ConfigCentre.GAME_KEYS.get(gameId);
            Object answer;
            if (gameKey == null || !("FP " + gameId + ":" + hmac(signed.toString(), gameKey))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = ObterexError.ErrorUnspecific;
            } else if (exchange.getRequestURI().getPath().endsWith("/verify")) {
                Account account = session(form);
                answer = account == null ? ObterexError.AccountInvalidSession
                        : new JSONObject().put("fpid", account.fpid).put("verified", true);
            } else {
                answer = run(form);
            }
            JSONObject reply = answer instanceof ObterexError
                    ? new JSONObject().put("status", 0).put("error", ((ObterexError) answer).getIntValue())
                    : new JSONObject().put("status", 1).put("data", answer);
            LoopbackServer.reply(exchange, 200, reply.toString());
        } catch (Exception e) {
            LoopbackServer.reply(exchange, 500, String.valueOf(e));
        }
    }

    /** The method's answer: its data, or the ObterexError whose code it answers. */
    private static Object run(Map<String, String> form) throws Exception {
        String method = String.valueOf(form.get("method"));
        String type = form.get("social_type");
        String platformId = form.get("platform_id");
        String email = form.get("email");
        switch (method) {
            case "login_express": {
                String fpid = DEVICES.get(form.get("device_id"));
                if (fpid != null && !"1".equals(form.get("create"))) {
                    return data(ACCOUNTS.get(fpid), false);
                }
                Account account = create();
                DEVICES.put(form.get("device_id"), account.fpid);
                return data(account, true);
            }
            case "login_email": {
                Account account = bound("email", email);
                return account == null || !account.password.equals(form.get("password"))
                        ? ObterexError.AccountWrongCredentials : data(account, false);
            }
            case "register_email": {
                if (email == null || email.isEmpty() || bound("email", email) != null) {
                    return ObterexError.AccountEmailRegistered;
                }
                Account account = create();
                account.bindings.put("email", email);
                account.password = form.get("password");
                return data(account, true);
            }
            case "reset_password":
                return bound("email", email) == null ? ObterexError.AccountNotFound : new JSONObject().put("email", email);
            case "login_with_sns": {
                Account account = bound(type, platformId);
                if (form.containsKey("fpid") && (account == null || !account.fpid.equals(form.get("fpid")))) {
                    return ObterexError.AccountNotBound;
                }
                if (account != null) {
                    return data(account, false);
                }
                account = create();
                account.bindings.put(type, platformId);
                return data(account, true);
            }
            default:
                break;
        }
        Account account = session(form);
        if (account == null) {
            return ObterexError.AccountInvalidSession;
        }
        switch (method) {
            case "check_session":
                return data(account, false);
            case "refresh_session_key":
                account.sessionKey = UUID.randomUUID().toString().replace("-", "");
                return data(account, false);
            case "bind": {
                Account owner = bound(type, platformId);
                if (platformId == null || platformId.isEmpty()) {
                    return ObterexError.ErrorUnspecific;
                } else if (owner != null && owner != account) {
                    return ObterexError.AccountAlreadyBound;
                }
                account.bindings.put(type, platformId);
                if ("email".equals(type)) {
                    account.password = form.get("password");
                }
                return data(account, false);
            }
            case "unbind":
                if (!account.bindings.has(type) || platformId != null && !platformId.equals(account.bindings.getString(type))) {
                    return ObterexError.AccountNotBound;
                }
                account.bindings.remove(type);
                return data(account, false);
            default:
                return ObterexError.ErrorUnspecific;
        }
    }

    private static Account create() {
        Account account = new Account();
        ACCOUNTS.put(account.fpid, account);
        return account;
    }

    /** The account with that session (fpid and its current key), null for none. */
    private static Account session(Map<String, String> form) {
        Account account = ACCOUNTS.get(form.get("fpid"));
        return account != null && account.sessionKey.equals(form.get("session_key")) ? account : null;
    }

    /** The account bound to that platform id (or email), null for none. */
    private static Account bound(String type, String platformId) {
        for (Account account : ACCOUNTS.values()) {
            if (type != null && platformId != null && platformId.equals(account.bindings.optString(type, null))) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject data(Account account, boolean isNew) throws Exception {
        return new JSONObject().put("fpid", account.fpid).put("session_key", account.sessionKey).put("is_new", isNew)
                .put("created_ts", String.valueOf(account.createdTs)).put("bindings", new JSONObject(account.bindings.toString()));
    }

    private static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
