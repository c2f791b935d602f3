/*
 * Stand-in for the portal server, which can't be had here: a JDK-only HTTP server that keeps in
 * memory the mail and weather alerts posted to it and lists them to the app's sync workers.
 *
 *   java stubs/portal/PortalStub.java 8077
 *   POST /api/mail            {"from":"Ann","subject":"Invoice"}
 *   POST /api/weather/alerts  {"event":"Storm","headline":"Gale warning until 18:00"}
 *   GET  /api/mail/unread     {"messages":[{"id":1,...}]}   (401 without a Cookie header)
 *   GET  /api/weather/alerts  {"alerts":[{"id":1,...}]}     (401 without a Cookie header)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PortalStub {

    private final List<String> mail = new ArrayList<>();
    private final List<String> alerts = new ArrayList<>();
    private final HttpServer server;

    public PortalStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/mail", ex -> post(ex, mail));
        server.createContext("/api/mail/unread", ex -> list(ex, mail, "messages"));
        server.createContext("/api/weather/alerts", ex -> {
            if ("POST".equals(ex.getRequestMethod())) post(ex, alerts);
            else list(ex, alerts, "alerts");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores the posted JSON object under the next id. */
    private static void post(HttpExchange ex, List<String> items) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!body.startsWith("{")) {
            answer(ex, 400, "{\"error\":\"a JSON object is wanted\"}");
            return;
        }
        String item;
        synchronized (items) {
            String rest = body.substring(1).trim();
            item = "{\"id\":" + (items.size() + 1) + (rest.equals("}") ? "" : ",") + rest;
            items.add(item);
        }
        answer(ex, 201, item);
    }

    private static void list(HttpExchange ex, List<String> items, String key) throws IOException {
        if (ex.getRequestHeaders().getFirst("Cookie") == null) {
            answer(ex, 401, "{\"error\":\"not signed in\"}");
            return;
        }
        synchronized (items) {
            answer(ex, 200, "{\"" + key + "\":[" + String.join(",", items) + "]}");
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new PortalStub(port);
        System.out.println("stub portal on http://localhost:" + port + "/");
    }
}
