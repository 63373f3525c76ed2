/*
 * Stand-in for the licence server that DDExternalLicenseService calls. It reads each activation
 * posted to /externalLicenseActivation ({"activation": {...}}) and always refuses it: an activation
 * with an empty field as an invalid request, any other one as refused. It never accepts one.
 * Usage: LicenseServer PORT
 */
package com.renritor.stubs.license;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class LicenseServer {

    private static final Gson GSON = new Gson();

    private static final List<String> FIELDS = List.of(
        "eventId", "provider", "email", "externalLicenseId", "externalProductVersion", "licenseType",
        "product", "internalProduct", "internalProductVersion", "lmLicenseId", "activatedAt");

    private LicenseServer() {
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/externalLicenseActivation", LicenseServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://localhost:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject activation = readActivation(exchange);
        String emptyField = activation == null ? null : FIELDS.stream()
            .filter(field -> text(activation, field).isBlank()).findFirst().orElse(null);
        Map<String, String> error;
        if (activation == null) {
            error = Map.of("code", "INVALID_REQUEST", "message", "The request holds no activation");
        } else if (emptyField != null) {
            error = Map.of("code", "INVALID_REQUEST", "message", "Field '" + emptyField + "' is empty");
        } else {
            error = Map.of("code", "ACTIVATION_REFUSED", "message", "Activation " + text(activation, "eventId")
                + " of licence " + text(activation, "externalLicenseId") + " for " + text(activation, "email")
                + " refused: this server records no activations");
        }
        byte[] body = GSON.toJson(Map.of("success", false, "error", error)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonObject readActivation(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("activation");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject activation, String field) {
        JsonElement value = activation.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
