// Stand-in for the Cloudflare D1 management API: lists and describes one account's databases,
// which are the SQLite files "<name>.sqlite" of a folder.
package com.renritor.stubs.d1;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Serves the D1 routes over plain HTTP on localhost, directly under /accounts/, whereas the public
 * Cloudflare API answers over HTTPS under the /client/v4/ prefix.
 */
public final class CloudflareD1Service {

    private static final String SUFFIX = ".sqlite";

    private CloudflareD1Service() {
    }

    /** Arguments: port, databases folder, account ID, API token, optional largest page size. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3],
            args.length > 4 ? Integer.parseInt(args[4]) : 1000);
        System.out.println("Cloudflare D1 API stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder, String account, String token, int maxPageSize) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/accounts/", exchange -> {
            try (exchange) {
                handle(exchange, folder, account, token, maxPageSize);
            }
        });
        server.start();
        return server;
    }

    /** A database's ID is derived from its name, so the folder needs no other record. */
    public static String databaseId(String name) {
        // Cloudflare gives each D1 database its ID when the database is created, so a database
        // re-created under the same name gets a new ID; here the same name always yields the same
        // ID.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static List<Path> databaseFiles(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(SUFFIX)).sorted().toList();
        }
    }

    public static Path databaseFile(Path folder, String id) throws IOException {
        return databaseFiles(folder).stream().filter(file -> id.equals(databaseId(name(file)))).findFirst().orElse(null);
    }

    private static String name(Path file) {
        String fileName = file.getFileName().toString();
        return fileName.substring(0, fileName.length() - SUFFIX.length());
    }

    private static void handle(HttpExchange exchange, Path folder, String account, String token, int maxPageSize)
        throws IOException {
        // Only an API token in a Bearer header is accepted, while Cloudflare also accepts the
        // X-Auth-Email and X-Auth-Key header pair.
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, error(10000, "Authentication error"));
            return;
        }
        // accounts / <account> / d1 / database [/ <id>]
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        // Deeper routes that the public API serves, such as a database's /query, get 404 here.
        if (path.length < 4 || path.length > 5 || !"d1".equals(path[2]) || !"database".equals(path[3])) {
            reply(exchange, 404, error(7003, "No route for that URI"));
            return;
        }
        if (!account.equals(path[1])) {
            reply(exchange, 403, error(10000, "Authentication error"));
            return;
        }
        // The public API creates a database with POST on the list path and deletes one with DELETE
        // on its own path; here both get 405.
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error(10405, "Method not allowed"));
            return;
        }
        JsonObject body = new JsonObject();
        if (path.length == 5) {
            Path file = databaseFile(folder, path[4]);
            if (file == null) {
                reply(exchange, 404, error(7404, "The database " + path[4] + " could not be found"));
                return;
            }
            body.add("result", database(file));
        } else {
            List<Path> files = databaseFiles(folder);
            int page = Math.max(1, parameter(exchange, "page", 1));
            int perPage = Math.min(maxPageSize, Math.max(1, parameter(exchange, "per_page", 100)));
            JsonArray result = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(files.size(), page * perPage); i++) {
                result.add(database(files.get(i)));
            }
            JsonObject info = new JsonObject();
            info.addProperty("page", page);
            info.addProperty("per_page", perPage);
            info.addProperty("count", result.size());
            info.addProperty("total_count", files.size());
            info.addProperty("total_pages", (files.size() + perPage - 1) / perPage);
            body.add("result", result);
            body.add("result_info", info);
        }
        body.addProperty("success", true);
        body.add("errors", new JsonArray());
        reply(exchange, 200, body);
    }

    private static JsonObject database(Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        JsonObject database = new JsonObject();
        database.addProperty("uuid", databaseId(name(file)));
        database.addProperty("name", name(file));
        database.addProperty("created_at", attributes.creationTime().toInstant().toString());
        database.addProperty("version", "production");
        database.addProperty("file_size", attributes.size());
        database.addProperty("running_in_region", "local");
        JsonObject replication = new JsonObject();
        replication.addProperty("mode", "disabled");
        database.add("read_replication", replication);
        return database;
    }

    private static int parameter(HttpExchange exchange, String name, int defaultValue) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return Integer.parseInt(pair.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.add("errors", errors);
        body.add("result", null);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
