// Stand-in for the game maker's BI log server (not served here): at /bi on the loopback host it
// checks each post's signature (md5 of tag, timestamp and the app's key, the tag being the app tag
// with a suffix such as ".eagle") and keeps the events it got, in order, for the tests to read.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class BiLogServer {
    public static final String PATH = "/bi";
    public static final String APP_TAG = "koa.global";
    public static final String APP_KEY = "KoaBiAppKey";
    /** The events accepted since start(). */
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();

    private BiLogServer() {
    }

    public static void start() {
        EVENTS.clear();
        LoopbackServer.handle(PATH, BiLogServer::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            String tag = query.get("tag");
            String expected = ConfigCentre.md5(tag + query.get("timestamp") + APP_KEY);
            if (!tag.startsWith(APP_TAG + ".") || !expected.equals(query.get("signature"))) {
                LoopbackServer.reply(exchange, 403, "{\"status\":0,\"error\":\"bad signature\"}");
                return;
            }
            EVENTS.add(new JSONObject(LoopbackServer.body(exchange)));
            LoopbackServer.reply(exchange, 200, "{\"status\":1}");
        } catch (Exception e) {
            LoopbackServer.reply(exchange, 400, String.valueOf(e));
        }
    }

    /** The first event of that name accepted, null when none came. */
    public static JSONObject event(String name) {
        for (JSONObject event : EVENTS) {
            if (name.equals(event.optString("event"))) {
                return event;
            }
        }
        return null;
    }
}
