package com.belrazo.isdk.core;

import com.belrazo.util.Log;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the backend's web side that the app reads over HTTP rather than through the core:
 * `GET {domain}/group` answers the org of backend-seed.json as {"object":{"group":{id, name, status,
 * tags, group_caps, group_settings, integrations}}}, with the subscription status the core stand-in
 * reports (unpaid unless a test sets it) and the org settings a test set (setOrgTag); `GET {domain}/desk/group` the org
 * of the "desk" site (its tags enable the dashboard) the same way; `POST {domain}/board/{id}/callback/{sequence}` (a
 * bot button's callback) is accepted and kept as {method and path, Cookie, body} (botCallbacks); `GET
 * {domain}/board/{id}/{resource}?download&t=` (a file's download link) answers the resource's bytes. It listens on
 * this machine only, on a free port; the app's domain setting points at getDomainUrl().
 */
public final class BackendWebServer {
    private static final String TAG = "BackendWebServer";

    /** Requests received and not yet answered (the phone stand-in waits for their answers). */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    /** The bot callbacks posted so far: {method and path, Cookie header, body}. */
    private static final java.util.concurrent.BlockingQueue<String[]> BOT_CALLBACKS =
            new java.util.concurrent.LinkedBlockingQueue<>();

    private final HttpServer server;

    private BackendWebServer(HttpServer server) {
        this.server = server;
    }

    public static BackendWebServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/group", exchange -> group(exchange, "org"));
        // a second site of the same server, under its path: its own org (with the dashboard)
        server.createContext("/desk/group", exchange -> group(exchange, "desk"));
        server.createContext("/board", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                download(exchange);
            } else {
                botCallback(exchange);
            }
        });
        server.start();
        return new BackendWebServer(server);
    }

    public String getDomainUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static int requestsInFlight() {
        return IN_FLIGHT.get();
    }

    private static void group(HttpExchange exchange, String site) throws IOException {
        IN_FLIGHT.incrementAndGet();
        try {
            answerGroup(exchange, site);
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    public static java.util.concurrent.BlockingQueue<String[]> botCallbacks() {
        return BOT_CALLBACKS;
    }

    private static void botCallback(HttpExchange exchange) throws IOException {
        IN_FLIGHT.incrementAndGet();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String path = exchange.getRequestURI().getPath();
            int code = "POST".equals(exchange.getRequestMethod()) && path.matches("/board/[^/]+/callback/[^/]+")
                    ? 200 : 404;
            if (code == 200) {
                BOT_CALLBACKS.add(new String[]{exchange.getRequestMethod() + " " + path,
                        exchange.getRequestHeaders().getFirst("Cookie"), body.toString("UTF-8")});
            }
            Log.d(TAG, "{} {} -> {}", exchange.getRequestMethod(), path, code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    /** GET /board/{board}/{resource}?download&t=: the resource's bytes (a download link); 404 for no such resource. */
    private static void download(HttpExchange exchange) throws IOException {
        IN_FLIGHT.incrementAndGet();
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String content = path.length == 4 ? MxBinderSdkCoreWrapper.resourceContent(path[2], path[3]) : null;
            java.io.File file = content == null ? null : new java.io.File(content);
            int code = file != null && file.isFile() ? 200 : 404;
            Log.d(TAG, "GET {} -> {}", exchange.getRequestURI(), code);
            exchange.sendResponseHeaders(code, code == 200 ? file.length() : -1);
            if (code == 200) {
                java.nio.file.Files.copy(file.toPath(), exchange.getResponseBody());
            }
            exchange.close();
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    private static void answerGroup(HttpExchange exchange, String site) throws IOException {
        int code = 200;
        String body;
        try {
            JSONObject org = new JSONObject(readSeed()).getJSONObject(site);
            JSONObject group = new JSONObject(org.toString());
            group.put("status", statusName(MxBinderSdkCoreWrapper.getSubscriptionStatus()));
            // the org's settings a test set, over the seeded tags of the same name
            for (java.util.Map.Entry<String, String> tag : MxBinderSdkCoreWrapper.getOrgTags().entrySet()) {
                org.json.JSONArray tags = group.optJSONArray("tags");
                for (int i = tags == null ? 0 : tags.length() - 1; i >= 0; i--) {
                    if (tag.getKey().equals(tags.getJSONObject(i).optString("name"))) {
                        tags.remove(i);
                    }
                }
                group.append("tags", new JSONObject().put("name", tag.getKey()).put("string_value", tag.getValue()));
            }
            body = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
        } catch (JSONException e) {
            code = 500;
            body = "{}";
        }
        Log.d(TAG, "GET {} -> {}", exchange.getRequestURI(), code);
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String statusName(int status) {
        return status == 100 ? "GROUP_NORMAL_SUBSCRIPTION"
                : status == 200 ? "GROUP_CANCELED_SUBSCRIPTION" : "GROUP_EXPIRED_SUBSCRIPTION";
    }

    private static String readSeed() throws IOException {
        InputStream in = BackendWebServer.class.getResourceAsStream("backend-seed.json");
        if (in == null) {
            throw new IOException("backend-seed.json missing");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
