/*
 * Stand-in for the DataDam service. Signs in with a plain random token and no identity check, as
 * the one user and account it was started with; answers that user and account; keeps the account's
 * key check, tracking sessions, shared projects, their revisions and their uploaded (encrypted)
 * content in memory. JSON over HTTP:
 *   POST /auth/sign-in, POST /auth/sign-out, GET /user, GET|PUT /account/keys,
 *   POST /tracking/sessions, DELETE /tracking/sessions/{id},
 *   GET|POST /projects, GET|PUT /projects/{id}, GET /projects/{id}/content,
 *   GET /projects/{id}/revisions?from=&to=, POST /projects/{id}/revisions (409 unless based on the newest).
 * Run: DataDamService PORT [USER_NAME] [ACCOUNT_NAME] [TOKEN_LIFETIME_SECONDS]
 */
package com.renritor.stubs.datadam;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class DataDamService {

    private static final Gson GSON = new Gson();

    private record Revision(String time, String author, List<String> files, Map<String, String> content) {}

    private static class Project {
        final UUID id = UUID.randomUUID();
        String name;
        String description;
        final List<Revision> revisions = new ArrayList<>();

        Revision latest() {
            return revisions.isEmpty() ? null : revisions.get(revisions.size() - 1);
        }

        Map<String, Object> view() {
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("id", id);
            view.put("name", name);
            view.put("description", description);
            view.put("lastRevision", latest() == null ? null : latest().time());
            return view;
        }
    }

    private record Upload(String base, Map<String, String> files, List<String> deleted) {}

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final String userName;
    private final String accountName;
    private final UUID accountId = UUID.randomUUID();
    private final Duration tokenLifetime;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, LocalDateTime> openSessions = new HashMap<>();
    private final Map<UUID, Project> projects = new LinkedHashMap<>();
    private JsonObject keyCheck;
    private LocalDateTime lastRevisionTime = LocalDateTime.MIN;

    private DataDamService(int port, String userName, String accountName, Duration tokenLifetime) throws IOException {
        this.userName = userName;
        this.accountName = accountName;
        this.tokenLifetime = tokenLifetime;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DataDamService service = start(
            Integer.parseInt(args[0]),
            args.length > 1 ? args[1] : "user",
            args.length > 2 ? args[2] : "Account",
            Duration.ofSeconds(args.length > 3 ? Long.parseLong(args[3]) : 3600));
        System.out.println("DataDam service stand-in on " + service.getUrl() + " (account " + service.accountId + ")");
    }

    /** Starts the service in this process; port 0 takes a free port. */
    public static DataDamService start(int port, String userName, String accountName, Duration tokenLifetime) throws IOException {
        return new DataDamService(port, userName, accountName, tokenLifetime);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int getOpenTrackingSessions() {
        return openSessions.size();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange.getRequestURI().getPath().split("/"), exchange);
            if (answer == null) {
                status = 204;
            }
        } catch (HttpError error) {
            status = error.status;
            answer = Map.of("error", error.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] body = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Object route(String[] path, HttpExchange exchange) throws IOException, HttpError {
        // The route is the method and the path with its ids replaced by "*".
        StringBuilder route = new StringBuilder(exchange.getRequestMethod()).append(' ');
        for (int i = 1; i < path.length; i++) {
            route.append('/').append(path[i].matches("[0-9a-f]{8}-[0-9a-f-]{27}") ? "*" : path[i]);
        }
        if (route.toString().equals("POST /auth/sign-in")) {
            String token = UUID.randomUUID().toString();
            long expiresAt = System.currentTimeMillis() + tokenLifetime.toMillis();
            tokens.put(token, expiresAt);
            return Map.of("token", token, "expiresAt", expiresAt);
        }
        String token = authorize(exchange);
        switch (route.toString()) {
            case "POST /auth/sign-out":
                tokens.remove(token);
                return null;
            case "GET /user":
                return Map.of("userName", userName, "accountId", accountId, "accountName", accountName);
            case "GET /account/keys":
                if (keyCheck == null) {
                    throw new HttpError(404, "The account has no keys");
                }
                return keyCheck;
            case "PUT /account/keys":
                if (keyCheck != null) {
                    throw new HttpError(409, "The account already has keys");
                }
                keyCheck = read(exchange, JsonObject.class);
                return null;
            case "POST /tracking/sessions":
                String session = UUID.randomUUID().toString();
                openSessions.put(session, LocalDateTime.now());
                return Map.of("id", session);
            case "DELETE /tracking/sessions/*":
                if (openSessions.remove(path[3]) == null) {
                    throw new HttpError(404, "No open tracking session " + path[3]);
                }
                return null;
            case "GET /projects":
                return projects.values().stream().map(Project::view).toList();
            case "POST /projects":
                Project created = new Project();
                JsonObject details = read(exchange, JsonObject.class);
                created.name = details.get("name").getAsString();
                created.description = details.has("description") ? details.get("description").getAsString() : null;
                projects.put(created.id, created);
                return created.view();
            case "GET /projects/*":
                return project(path[2]).view();
            case "PUT /projects/*":
                Project updated = project(path[2]);
                JsonObject changes = read(exchange, JsonObject.class);
                updated.name = changes.get("name").getAsString();
                updated.description = changes.has("description") ? changes.get("description").getAsString() : null;
                return updated.view();
            case "GET /projects/*/content":
                Revision latest = project(path[2]).latest();
                Map<String, Object> content = new HashMap<>();
                content.put("revision", latest == null ? null : latest.time());
                content.put("files", latest == null ? Map.of() : latest.content());
                return content;
            case "GET /projects/*/revisions":
                return revisions(project(path[2]), query(exchange));
            case "POST /projects/*/revisions":
                return upload(project(path[2]), read(exchange, Upload.class));
            default:
                throw new HttpError(404, "No such endpoint: " + route);
        }
    }

    private List<Map<String, Object>> revisions(Project project, Map<String, String> query) {
        LocalDateTime from = query.containsKey("from") ? LocalDateTime.parse(query.get("from")) : LocalDateTime.MIN;
        LocalDateTime to = query.containsKey("to") ? LocalDateTime.parse(query.get("to")) : LocalDateTime.MAX;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Revision revision : project.revisions) {
            LocalDateTime time = LocalDateTime.parse(revision.time());
            if (!time.isBefore(from) && !time.isAfter(to)) {
                result.add(Map.of("time", revision.time(), "author", revision.author(), "files", revision.files()));
            }
        }
        return result;
    }

    private Map<String, String> upload(Project project, Upload upload) throws HttpError {
        Revision latest = project.latest();
        if (!Objects.equals(upload.base(), latest == null ? null : latest.time())) {
            throw new HttpError(409, "The project has a newer revision than " + upload.base());
        }
        Map<String, String> content = new TreeMap<>(latest == null ? Map.of() : latest.content());
        Map<String, String> files = upload.files() == null ? Map.of() : upload.files();
        List<String> deleted = upload.deleted() == null ? List.of() : upload.deleted();
        content.putAll(files);
        deleted.forEach(content::remove);
        TreeSet<String> changed = new TreeSet<>(files.keySet());
        changed.addAll(deleted);
        LocalDateTime time = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS);
        if (!time.isAfter(lastRevisionTime)) {
            time = lastRevisionTime.plus(1, ChronoUnit.MILLIS);
        }
        lastRevisionTime = time;
        project.revisions.add(new Revision(time.toString(), userName, List.copyOf(changed), content));
        return Map.of("time", time.toString());
    }

    private String authorize(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? null : header.replaceFirst("^Bearer ", "");
        Long expiresAt = token == null ? null : tokens.get(token);
        if (expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            throw new HttpError(401, "Sign in first");
        }
        return token;
    }

    private Project project(String id) throws HttpError {
        Project project = projects.get(UUID.fromString(id));
        if (project == null) {
            throw new HttpError(404, "No shared project " + id);
        }
        return project;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
