// Stand-in for the fun store API (a game's server): on the loopback host, /funstore/init answers
// the fun store's config and /funstore/product the fun store's offer for a product, both from the
// data below. Answers are {"code": 0, "message": "ok", "data": {...}}; a product without an offer
// gets code 1.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class FunStoreApi {
    public static final String URL = LoopbackServer.BASE_URL + "/funstore";
    private static final String CONFIG = "{\"open_type\": \"external\", \"store_url\": \"" + URL + "/shop\"}";
    /** Offers by IAP product id. */
    private static final String OFFERS = "{\"koa.gems.499\": {\"price\": \"3.99\", \"currency\": \"USD\"},"
            + " \"koa.gems.999\": {\"price\": \"7.99\", \"currency\": \"USD\"}}";

    private FunStoreApi() {
    }

    public static void start() {
        LoopbackServer.handle("/funstore", FunStoreApi::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject request = new JSONObject(LoopbackServer.body(exchange));
            if (path.equals("/funstore/init")) {
                LoopbackServer.reply(exchange, 200, answer(0, "ok", new JSONObject(CONFIG)));
            } else if (path.equals("/funstore/product")) {
                String productId = request.optString("product_id");
                JSONObject offer = new JSONObject(OFFERS).optJSONObject(productId);
                LoopbackServer.reply(exchange, 200, offer == null ? answer(1, "no offer for " + productId, new JSONObject())
                        : answer(0, "ok", offer.put("product_id", productId)));
            } else {
                LoopbackServer.reply(exchange, 404, answer(404, "no such path", new JSONObject()));
            }
        } catch (JSONException e) {
            LoopbackServer.reply(exchange, 400, "{\"code\": 400, \"message\": \"not a JSON object\"}");
        }
    }

    private static String answer(int code, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", data).toString();
    }
}
