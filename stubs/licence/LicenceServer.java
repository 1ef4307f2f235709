/*
 * Stand-in for the licence (authorization) server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that reads each request and always refuses the app key it names. It never accepts.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer implements AutoCloseable {

    /** The code of every refusal. */
    public static final int REFUSED = 4003;

    private final HttpServer server;

    /**
     * Starts on a free port and points the library's setting {@code eid.authUrl} at it.
     */
    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", exchange -> {
            String appKey;
            try (InputStream in = exchange.getRequestBody()) {
                appKey = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .optString("appKey");
            } catch (JSONException e) {
                appKey = "";
            }
            byte[] answer;
            try {
                answer = new JSONObject().put("code", REFUSED)
                        .put("msg", "app key " + appKey + " refused")
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty("eid.authUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
