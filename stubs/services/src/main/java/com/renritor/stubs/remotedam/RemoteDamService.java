/* Stand-in for the Remote DAM service: its internal GraphQL endpoint, a subscriber's callback endpoint and the handshake of the apps' connections, with sessions and subscriptions kept in memory. */
package com.renritor.stubs.remotedam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves, on one port:
 * <ul>
 * <li>POST /internal/graphql: RemoteDamSessions, RemoteDamSessionAccount, SendRemoteDamMessage,
 * RegisterRemoteDamSubscription, UnregisterRemoteDamSubscription;</li>
 * <li>POST /internal/remote-dam/graphql: DeliverRemoteDamMessage, accepted for a registered,
 * unexpired subscription of that account, topic and session;</li>
 * <li>POST /ws?accountId=ID with a "hello" handshake message: opens a session of that account and
 * answers "ready" with its damSessionId; GET /ws?damSessionId=ID returns (and clears) the messages
 * sent to that session.</li>
 * </ul>
 * Every request needs the X-DD-Service-Token header equal to the secret the service was started
 * with, else 401.
 */
public final class RemoteDamService {
    private static final int LEASE_SECONDS = 60;

    private record Session(String accountId, String damSessionId, JsonObject hello, List<JsonObject> outbox) {
    }

    private record Subscription(String subscriberId, String accountId, String damSessionId, String topic, long expiresAt) {
    }

    @FunctionalInterface
    private interface Handler {
        JsonElement handle(JsonObject request, String query);
    }

    private final String secret;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    private RemoteDamService(String secret) {
        this.secret = Objects.requireNonNull(secret);
    }

    /** Arguments: port, service secret. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Remote DAM stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts the service; port 0 picks a free port. */
    public static HttpServer start(int port, String secret) throws IOException {
        RemoteDamService service = new RemoteDamService(secret);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/internal/graphql", exchange -> service.serve(exchange, service::graphQl));
        server.createContext("/internal/remote-dam/graphql", exchange -> service.serve(exchange, service::callback));
        server.createContext("/ws", exchange -> service.serve(exchange, service::connection));
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            if (!secret.equals(exchange.getRequestHeaders().getFirst("X-DD-Service-Token"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonElement answer;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                answer = handler.handle(request, exchange.getRequestURI().getRawQuery());
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("message", String.valueOf(e.getMessage()));
                JsonArray errors = new JsonArray();
                errors.add(error);
                answer = new JsonObject();
                answer.getAsJsonObject().add("errors", errors);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private JsonElement graphQl(JsonObject request, String query) {
        JsonObject variables = request.getAsJsonObject("variables");
        String operation = text(request, "operationName");
        return switch (operation) {
            case "RemoteDamSessions" -> data("remoteDamSessions", sessions(text(variables, "accountId")));
            case "RemoteDamSessionAccount" -> data("remoteDamSessionAccount",
                new JsonPrimitive(session(text(variables, "damSessionId")).accountId()));
            case "SendRemoteDamMessage" -> data("sendRemoteDamMessage", new JsonPrimitive(send(variables)));
            case "RegisterRemoteDamSubscription" -> data("registerRemoteDamSubscription",
                new JsonPrimitive(register(variables.getAsJsonObject("input"))));
            case "UnregisterRemoteDamSubscription" -> data("unregisterRemoteDamSubscription",
                new JsonPrimitive(unregister(text(variables, "subscriberId"), text(variables, "subscriptionId"))));
            default -> throw new IllegalArgumentException("Unknown operation " + operation);
        };
    }

    private JsonElement callback(JsonObject request, String query) {
        if (!"DeliverRemoteDamMessage".equals(text(request, "operationName"))) {
            throw new IllegalArgumentException("Unknown operation " + text(request, "operationName"));
        }
        JsonObject variables = request.getAsJsonObject("variables");
        Subscription subscription = subscriptions.get(text(variables, "subscriptionId"));
        String damSessionId = text(variables.getAsJsonObject("session"), "damSessionId");
        boolean accepted = subscription != null
            && subscription.expiresAt() > System.currentTimeMillis()
            && subscription.accountId().equals(text(variables, "accountId"))
            && subscription.topic().equals(text(variables.getAsJsonObject("message"), "topic"))
            && (subscription.damSessionId() == null || subscription.damSessionId().equals(damSessionId));
        return data("deliverRemoteDamMessage", new JsonPrimitive(accepted));
    }

    /** The apps' connection: a "hello" opens a session, a GET collects the messages sent to it. */
    private JsonElement connection(JsonObject message, String query) {
        Map<String, String> parameters = parameters(query);
        if (message.size() == 0) {
            Session session = session(parameters.get("damSessionId"));
            JsonArray received = new JsonArray();
            synchronized (session.outbox()) {
                session.outbox().forEach(received::add);
                session.outbox().clear();
            }
            return received;
        }
        String accountId = UUID.fromString(Objects.requireNonNull(parameters.get("accountId"), "accountId")).toString();
        if (message.has("topic") || !"hello".equals(text(message, "type"))) {
            throw new IllegalArgumentException("Expected a hello message");
        }
        JsonObject hello = message.getAsJsonObject("payload");
        for (String field : List.of("appDeploymentId", "appInstanceId", "product", "version")) {
            text(hello, field);
        }
        Session session = new Session(accountId, UUID.randomUUID().toString(), hello, new ArrayList<>());
        sessions.put(session.damSessionId(), session);
        JsonObject payload = new JsonObject();
        payload.addProperty("damSessionId", session.damSessionId());
        JsonObject ready = new JsonObject();
        ready.addProperty("type", "ready");
        ready.add("payload", payload);
        return ready;
    }

    private JsonArray sessions(String accountId) {
        JsonArray result = new JsonArray();
        sessions.values().stream().filter(session -> session.accountId().equals(accountId)).forEach(session -> {
            JsonObject entry = session.hello().deepCopy();
            entry.addProperty("damSessionId", session.damSessionId());
            result.add(entry);
        });
        return result;
    }

    private Session session(String damSessionId) {
        Session session = damSessionId == null ? null : sessions.get(damSessionId);
        if (session == null) {
            throw new IllegalArgumentException("Unknown session " + damSessionId);
        }
        return session;
    }

    /** Queues the message for the session; false when the account has no such session. */
    private boolean send(JsonObject variables) {
        Session session = sessions.get(text(variables, "damSessionId"));
        if (session == null || !session.accountId().equals(text(variables, "accountId"))) {
            return false;
        }
        JsonObject message = variables.getAsJsonObject("message");
        text(message, "topic");
        text(message, "type");
        Objects.requireNonNull(message.getAsJsonObject("payload"), "payload");
        synchronized (session.outbox()) {
            session.outbox().add(message);
        }
        return true;
    }

    /** Registers or renews a subscription and returns its lease in seconds. */
    private int register(JsonObject input) {
        String accountId = text(input, "accountId");
        String damSessionId = input.has("damSessionId") && !input.get("damSessionId").isJsonNull()
            ? text(input, "damSessionId") : null;
        if (damSessionId != null && !session(damSessionId).accountId().equals(accountId)) {
            throw new IllegalArgumentException("Session " + damSessionId + " belongs to another account");
        }
        text(input, "callbackUrl");
        text(input, "callbackSecret");
        subscriptions.put(text(input, "subscriptionId"), new Subscription(text(input, "subscriberId"), accountId,
            damSessionId, text(input, "topic"), System.currentTimeMillis() + LEASE_SECONDS * 1000L));
        return LEASE_SECONDS;
    }

    private boolean unregister(String subscriberId, String subscriptionId) {
        Subscription subscription = subscriptions.get(subscriptionId);
        return subscription != null && subscription.subscriberId().equals(subscriberId)
            && subscriptions.remove(subscriptionId, subscription);
    }

    private static JsonObject data(String field, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(field, value);
        JsonObject response = new JsonObject();
        response.add("data", data);
        return response;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        if (value == null || !value.isJsonPrimitive() || value.getAsString().isBlank()) {
            throw new IllegalArgumentException("Missing " + field);
        }
        return value.getAsString();
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }
}
