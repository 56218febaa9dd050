/*
 * Stand-in for the channel server (ServerEndpoint.baseUrl, which can't be had here): a small HTTP server on
 * 127.0.0.1 that takes the app's JSON POSTs under api/device/ and answers them from ChannelStore, seeded from
 * stubs/channelserver/seed.json. Tests: ChannelServer.start(0), then point the app at baseUrl(); by hand:
 * main (port from the first argument, 8080 by default).
 */
package channelserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import okio.Okio;

public final class ChannelServer {
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class).serializeNulls();

    private final HttpServer http;
    private final ChannelStore store;

    private ChannelServer(HttpServer http, ChannelStore store) {
        this.http = http;
        this.store = store;
    }

    /** Starts it on 127.0.0.1:port (0: a free port) with the seed data. */
    @SuppressWarnings("unchecked")
    public static ChannelServer start(int port) throws IOException {
        ChannelStore store = new ChannelStore((Map<String, Object>) JSON.fromJson(readSeed()));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ChannelServer server = new ChannelServer(http, store);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChannelServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("channel server stand-in at " + server.baseUrl());
    }

    /** seed.json from the working directory (the project root), else from the classpath. */
    private static String readSeed() throws IOException {
        java.io.File file = new java.io.File("stubs/channelserver/seed.json");
        InputStream in = file.isFile() ? new java.io.FileInputStream(file) : ChannelServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new FileNotFoundException("stubs/channelserver/seed.json");
        return read(in);
    }

    private static String read(InputStream in) throws IOException {
        try (okio.BufferedSource source = Okio.buffer(Okio.source(in))) {
            return source.readUtf8();
        }
    }

    /** POST with a JSON object body: 200 and the endpoint's answer; 404 unknown path, 405 not POST, 400 no JSON object. */
    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            Object request;
            try {
                request = JSON.fromJson(read(exchange.getRequestBody()));
            } catch (IOException | RuntimeException e) {
                request = null;
            }
            if (!(request instanceof Map)) {
                reply(exchange, 400, "the body must be a JSON object");
                return;
            }
            Map<String, Object> answer = store.answer(path, (Map<String, Object>) request);
            if (answer == null) {
                reply(exchange, 404, "no endpoint " + path);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(exchange, 200, JSON.toJson(answer));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
