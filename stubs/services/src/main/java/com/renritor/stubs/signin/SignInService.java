/*
 * Stand-in for the Azure sign-in service that AzureIdentityProvider calls (not rebuilt): it gives
 * out its client id and scopes at GET /auth/config, and at GET /auth/<idToken> exchanges an ID
 * token issued for that client id (a JWT whose "aud" claim is the client id; the signature is not
 * checked) for a session id, the same one for the same token. Answers use the service's envelope:
 * {"ok": ...} or {"error": {"message": ...}}.
 * Usage: SignInService PORT CLIENT_ID SCOPE...
 */
package com.renritor.stubs.signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignInService {

    private static final Gson GSON = new Gson();

    private final String clientId;
    private final List<String> scopes;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private SignInService(String clientId, List<String> scopes) {
        this.clientId = clientId;
        this.scopes = scopes;
    }

    public static HttpServer start(int port, String clientId, List<String> scopes) throws IOException {
        SignInService service = new SignInService(clientId, scopes);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/auth/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
        System.out.println("Sign-in service stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/auth/".length());
        Map<String, ?> answer;
        int status = 200;
        if (name.equals("config")) {
            answer = Map.of("ok", Map.of("client_id", clientId, "scopes", scopes));
        } else if (isIssuedForClient(name)) {
            answer = Map.of("ok", Map.of("session", sessions.computeIfAbsent(name, token -> UUID.randomUUID().toString())));
        } else {
            status = 401;
            answer = Map.of("error", Map.of("message", "Unknown ID token: " + name));
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private boolean isIssuedForClient(String token) {
        String[] parts = token.split("\\.");
        try {
            JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return parts.length == 3 && claims.has("aud") && clientId.equals(claims.get("aud").getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
