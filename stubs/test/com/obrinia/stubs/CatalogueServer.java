/*
 * Stand-in for the app's catalogue server, which is not part of this code. Answers
 * GET /v1/search?q=&limit= and GET /v1/titles?limit= with {"items":[...]} from a tab-separated
 * data file (a header line naming the fields, then a title a line; an empty cell is left out).
 *
 * On its own: java stubs/test/com/obrinia/stubs/CatalogueServer.java PORT stubs/catalogue/titles.tsv
 */
package com.obrinia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogueServer {
    private static final List<String> NAMES = List.of("name_ua", "name", "name_original");
    private static final List<String> NUMBERS = List.of("id", "year");

    private final HttpServer server;
    private final List<Map<String, String>> titles = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();

    /** Loads the data file and serves it on the loopback address; port 0 takes a free one. */
    public CatalogueServer(int port, Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        String[] fields = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] cells = line.split("\t", -1);
            Map<String, String> title = new LinkedHashMap<>();
            for (int i = 0; i < fields.length && i < cells.length; i++) {
                if (!cells[i].isEmpty()) title.put(fields[i], cells[i]);
            }
            titles.add(title);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/search", exchange -> answer(exchange, true));
        server.createContext("/v1/titles", exchange -> answer(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests reached the server. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean search) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        int limit;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", ""));
        } catch (NumberFormatException e) {
            limit = -1;
        }
        if (!exchange.getRequestMethod().equals("GET") || !(path.equals("/v1/search") || path.equals("/v1/titles"))) {
            send(exchange, 404, "{\"error\":\"not found\"}");
        } else if (limit < 0 || (search && !query.containsKey("q"))) {
            send(exchange, 400, "{\"error\":\"q and limit are needed\"}");
        } else {
            String asked = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (Map<String, String> title : titles) {
                if (count == limit) break;
                if (search && NAMES.stream().noneMatch(n -> title.getOrDefault(n, "").toLowerCase(Locale.ROOT).contains(asked))) continue;
                items.append(count++ == 0 ? "" : ",").append(json(title));
            }
            send(exchange, 200, "{\"items\":[" + items + "]}");
        }
    }

    private static String json(Map<String, String> title) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> field : title.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(field.getKey()).append("\":");
            if (NUMBERS.contains(field.getKey())) out.append(Long.parseLong(field.getValue()));
            else out.append('"').append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            String key = at < 0 ? pair : pair.substring(0, at);
            String value = at < 0 ? "" : pair.substring(at + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer server = new CatalogueServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("catalogue on http://127.0.0.1:" + server.port());
    }
}
