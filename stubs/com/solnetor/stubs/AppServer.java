/*
 * Stand-in for the app's own server, which is not among these files: a small working replacement
 * with the two endpoints the app calls, update_phone and transaction_add. It decodes the base64
 * JSON in the form field "data", answers {"VIDEO_STREAMING_APP":[{"msg":"...","success":1}]}
 * (success 0 with the reason when a required field is missing or empty) and keeps what it accepted.
 * It listens on 127.0.0.1, at the address that the system property server.url names.
 */
package com.solnetor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServer {

    private static AppServer shared;

    /** Each user's phone number, by user id. */
    public final Map<String, String> phones = new ConcurrentHashMap<>();
    /** Each purchase accepted, as the app sent it. */
    public final List<JsonObject> purchases = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    private AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/update_phone", exchange -> handle(exchange, data -> {
            phones.put(data.get("user_id").getAsString(), data.get("phone").getAsString());
            return "Phone number updated";
        }, "user_id", "phone"));
        server.createContext("/api/v1/transaction_add", exchange -> handle(exchange, data -> {
            purchases.add(data);
            return "Plan activated";
        }, "user_id", "plan_id", "payment_id", "payment_gateway"));
        server.start();
    }

    /**
     * Starts the server once, at the address of server.url; without that setting it takes a free
     * port on 127.0.0.1 and sets server.url to it.
     */
    public static synchronized AppServer start() throws IOException {
        if (shared == null) {
            String url = System.getProperty("server.url");
            int port = url == null ? 0 : URI.create(url).getPort();
            shared = new AppServer(port);
            if (url == null) {
                System.setProperty("server.url", "http://127.0.0.1:" + shared.server.getAddress().getPort() + "/");
            }
        }
        return shared;
    }

    private interface Action {
        String accept(JsonObject data);
    }

    private void handle(HttpExchange exchange, Action action, String... required) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject data = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("data=")) {
                String base64 = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                data = JsonParser.parseString(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        String msg = data == null ? "data is missing" : null;
        for (int i = 0; msg == null && i < required.length; i++) {
            JsonElement value = data.get(required[i]);
            if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
                msg = required[i] + " is missing";
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("msg", msg == null ? action.accept(data) : msg);
        result.addProperty("success", msg == null ? 1 : 0);
        JsonArray array = new JsonArray();
        array.add(result);
        JsonObject answer = new JsonObject();
        answer.add("VIDEO_STREAMING_APP", array);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
