/*
 * Sends JSON requests to the DataDam service and reads JSON answers with one shared Gson that
 * writes LocalDateTime as ISO text. Every request reads the service URL from the system property
 * again and adds a bearer token when the client holds one. A status of 300 or above becomes a
 * ServiceException carrying the status and the body. call wraps send and turns an interruption
 * into a DBException.
 */
package org.renranex.dbeaver.model.datadam;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;

/**
 * JSON over HTTP client of the DataDam service. The service address is read from the system
 * property {@value #SERVICE_URL_PROPERTY}.
 */
public class DDServiceClient {

    public static final String SERVICE_URL_PROPERTY = "datadam.service.url";

    /**
     * LocalDateTime goes through toString and parse, so it travels as ISO-8601 local date-time
     * text without a zone, not as Gson's field-by-field form.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(LocalDateTime.class,
            (JsonSerializer<LocalDateTime>) (value, type, context) -> new JsonPrimitive(value.toString()))
        .registerTypeAdapter(LocalDateTime.class,
            (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString()))
        .create();

    /**
     * One client shared by every instance; instances differ only in their token.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Nullable
    private final String token;

    /**
     * A null token sends requests with no Authorization header, as the sign-in request does.
     */
    public DDServiceClient(@Nullable String token) {
        this.token = token;
    }

    /**
     * An error answer of the service, with its HTTP status.
     */
    public static class ServiceException extends DBException {
        private final int status;

        public ServiceException(int status, String message) {
            super("DataDam service error " + status + ": " + message);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Sends a request and reads the answer as the given type (nothing is read for a null type).
     */
    public <T> T call(@NotNull String method, @NotNull String path, @Nullable Object body, @Nullable Type type) throws DBException {
        try {
            return send(method, path, body, type);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // thread as interrupted.
            Thread.currentThread().interrupt();
            throw new DBException("DataDam service call interrupted", e);
        }
    }

    public <T> T send(@NotNull String method, @NotNull String path, @Nullable Object body, @Nullable Type type)
        throws DBException, InterruptedException {
        // Read on every request, so a change to the property applies without a new client.
        String baseUrl = System.getProperty(SERVICE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new DBException("DataDam service URL is not set (system property " + SERVICE_URL_PROPERTY + ")");
        }
        // Trailing slashes are stripped and the path is appended as is, so paths must begin with
        // '/': a base ending in "api//" with path "/user" gives "api/user".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + path))
            .header("Content-Type", "application/json")
            .method(method, body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response;
        try {
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new DBException("Cannot reach the DataDam service at " + baseUrl, e);
        }
        // Any status from 300 up, redirects included, is reported with the raw answer body as its
        // message.
        if (response.statusCode() >= 300) {
            throw new ServiceException(response.statusCode(), response.body());
        }
        // With a null type the body is not parsed and null is returned.
        return type == null ? null : GSON.fromJson(response.body(), type);
    }
}
