// Stand-in host for the game maker's servers (config centre, BI log, passport, payment, device
// token, fun store API): one small HTTP server on this machine's loopback address, at the port
// that the manifest's settings name. Each stand-in server registers its own path here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LoopbackServer {
    public static final int PORT = 18765;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    private LoopbackServer() {
    }

    /** Serves the handler at the path (replacing an earlier one), starting the server if needed. */
    public static synchronized void handle(String path, HttpHandler handler) {
        try {
            // Kept in the system properties, so that every Robolectric sandbox's copy of this
            // class shares the one server on the port.
            HttpServer server = (HttpServer) System.getProperties().get(LoopbackServer.class.getName());
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.start();
                System.getProperties().put(LoopbackServer.class.getName(), server);
            }
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException notThere) {
                // first registration
            }
            server.createContext(path, handler);
        } catch (IOException e) {
            throw new IllegalStateException("loopback server failed to start", e);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
