/*
 * Talks to the Cloudflare D1 REST API for one account. The configuration constructor checks the
 * connection settings and turns them into an account ID, a bearer token, a base URL and timeouts.
 * listDatabases and getDatabase then build endpoint paths under that base URL and send them
 * through request. request parses the JSON reply and turns transport, parsing and API errors into
 * SQLException values with a SQLSTATE. The small static readers return null for missing or wrongly
 * typed members, and each caller decides whether that is an error.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * Cloudflare D1 HTTP management client.
 */
public class CloudflareD1Client {
    private static final String DEFAULT_API_URL = "https://api.cloudflare.com/client/v4";
    /**
     * Account and database IDs must match this whole pattern, so an ID can never add "/", "?" or
     * other separators to the endpoint path it is joined into.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * Requested page size; listDatabases still loops over pages, so a smaller server-side limit
     * only means more requests.
     */
    private static final int DATABASES_PER_PAGE = 10_000;

    private final String accountId;
    private final String apiToken;
    private final URI apiUrl;
    private final Duration requestTimeout;
    private final HttpClient httpClient;

    /**
     * Stores the values as given without checking them; the configuration constructor below is the
     * one that validates.
     */
    protected CloudflareD1Client(
        @NotNull String accountId,
        @NotNull String apiToken,
        @NotNull URI apiUrl,
        @NotNull Duration requestTimeout,
        @NotNull HttpClient httpClient
    ) {
        this.accountId = accountId;
        this.apiToken = apiToken;
        this.apiUrl = apiUrl;
        this.requestTimeout = requestTimeout;
        this.httpClient = httpClient;
    }

    /**
     * Each call builds a new client, with its own HttpClient, from the configuration as it is at
     * that moment.
     */
    @NotNull
    static CloudflareD1Client from(@NotNull DBPConnectionConfiguration configuration) throws SQLException {
        return new CloudflareD1Client(configuration);
    }

    /**
     * Reads the account ID from the user name and the API token from the password. Java evaluates
     * the arguments left to right, so a missing account ID is reported before a missing token, the
     * URL or the timeouts. The query timeout (default 30 000 ms) applies to each request; the
     * connect timeout (default 10 000 ms) goes into the HttpClient.
     */
    protected CloudflareD1Client(@NotNull DBPConnectionConfiguration configuration) throws SQLException {
        this(
            requiredIdentifier("account ID", configuration.getUserName()),
            required("API token", configuration.getUserPassword()),
            apiUrl(configuration.getProperty("apiUrl")),
            timeout(configuration, "queryTimeout", 30_000),
            HttpClient.newBuilder()
                .connectTimeout(timeout(configuration, "connectTimeout", 10_000))
                .build()
        );
    }

    /**
     * Fetches pages from 1 upward until one page meets a stop condition: it is empty, the
     * collected count reaches total_count, or the page number reaches total_pages. With
     * total_pages 3 it fetches pages 1, 2 and 3. When result_info is missing or unreadable, both
     * totals are null and only an empty page ends the loop.
     */
    @NotNull
    List<CloudflareD1Database> listDatabases() throws SQLException {
        List<CloudflareD1Database> databases = new ArrayList<>();
        for (int page = 1; ; page++) {
            JsonObject body = request(
                "GET",
                databasesEndpoint() + "?page=" + page + "&per_page=" + DATABASES_PER_PAGE,
                null
            );
            final JsonArray result = array(body, "result");
            // A missing or non-array result is an invalid response, not an empty list.
            if (result == null) {
                throw invalidResponse("database list");
            }
            for (JsonElement value : result) {
                // One entry that is not an object fails the whole listing, and the pages already
                // read are discarded.
                if (!value.isJsonObject()) {
                    throw invalidResponse("database list");
                }
                databases.add(database(value.getAsJsonObject()));
            }
            final JsonObject resultInfo = object(body, "result_info");
            final Integer totalCount = integer(resultInfo, "total_count");
            final Integer totalPages = integer(resultInfo, "total_pages");
            if (
                result.isEmpty() ||
                (totalCount != null && databases.size() >= totalCount) ||
                (totalPages != null && page >= totalPages)
            ) {
                break;
            }
        }
        return List.copyOf(databases);
    }

    /**
     * databaseEndpoint checks the ID against IDENTIFIER before anything is sent. The reply must
     * carry a result object with a non-blank uuid and name.
     */
    @NotNull
    CloudflareD1Database getDatabase(@NotNull String databaseId) throws SQLException {
        return databaseResult(request("GET", databaseEndpoint(databaseId), null), "database details");
    }

    /**
     * Sends one request with the bearer token and the per-request timeout. A JSON body and
     * Content-Type are attached only when requestBody is non-null. The parsed body is returned
     * only for a 2xx status whose success flag is not false.
     */
    @NotNull
    protected JsonObject request(@NotNull String method, @NotNull String endpoint, @Nullable JsonObject requestBody)
        throws SQLException {
        final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(endpoint))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + apiToken)
            .header("User-Agent", "DBeaver Cloudflare D1 administration")
            .timeout(requestTimeout);
        if (requestBody == null) {
            requestBuilder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            requestBuilder
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(requestBody.toString(), StandardCharsets.UTF_8));
        }

        try {
            final HttpResponse<String> response = httpClient.send(
                requestBuilder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            // The body is parsed before the status is checked. An error status with a non-JSON
            // body therefore reports "Invalid response ... (HTTP n)" instead of the API error, and
            // both messages carry the status code that errorMessage matches on.
            final JsonObject body = parse(response.body(), response.statusCode());
            // A 200 reply with "success": false is still an error and is raised through apiError
            // with code 200.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || !success(body)) {
                throw apiError(response.statusCode());
            }
            return body;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Cloudflare D1 request interrupted", "HY008", e);
        } catch (HttpTimeoutException e) {
            throw new SQLTimeoutException(
                "Cloudflare D1 request timed out",
                "HYT00",
                e
            );
        } catch (IOException e) {
            throw new SQLException("Cloudflare D1 API request failed", "08001", e);
        }
    }

    /**
     * When the client is built from configuration, accountId has passed IDENTIFIER and apiUrl has
     * lost one trailing slash, so the joined path has no doubled separator.
     */
    @NotNull
    protected String databasesEndpoint() {
        return apiUrl + "/accounts/" + accountId + "/d1/database";
    }

    @NotNull
    protected String databaseEndpoint(@NotNull String databaseId) throws SQLException {
        return databasesEndpoint() + "/" + requiredIdentifier("database ID", databaseId);
    }

    @NotNull
    protected static CloudflareD1Database databaseResult(
        @NotNull JsonObject response,
        @NotNull String operation
    ) throws SQLException {
        return database(requiredResult(response, operation));
    }

    /**
     * result must be a JSON object; an array, a null or a missing result is rejected, and the
     * operation name goes into the message.
     */
    @NotNull
    protected static JsonObject requiredResult(@NotNull JsonObject response, @NotNull String operation)
        throws SQLException {
        final JsonObject result = object(response, "result");
        if (result == null) {
            throw invalidResponse(operation);
        }
        return result;
    }

    /**
     * Requires a non-blank uuid and name. Other string fields stay null when absent or not JSON
     * strings, and file_size, when present and not null, must convert to a long.
     */
    @NotNull
    private static CloudflareD1Database database(@NotNull JsonObject value) throws SQLException {
        final String id = string(value, "uuid");
        final String name = string(value, "name");
        if (id == null || id.isBlank() || name == null || name.isBlank()) {
            throw invalidResponse("database");
        }
        return new CloudflareD1Database(
            id,
            name,
            string(value, "created_at"),
            string(value, "jurisdiction"),
            string(value, "version"),
            longValue(value, "file_size"),
            string(value, "running_in_region"),
            replicationMode(object(value, "read_replication"))
        );
    }

    /**
     * Returns null when read_replication or its mode string is missing. Otherwise the mode is
     * matched without regard to case, so "auto" becomes AUTO; any unknown text is an invalid
     * response.
     */
    @Nullable
    private static CloudflareD1ConnectionAdapter.ReplicationMode replicationMode(@Nullable JsonObject replication)
        throws SQLException {
        final String mode = string(replication, "mode");
        if (mode == null) {
            return null;
        }
        try {
            return CloudflareD1ConnectionAdapter.ReplicationMode.valueOf(
                mode.toUpperCase(Locale.ROOT)
            );
        } catch (IllegalArgumentException e) {
            throw invalidResponse("read-replication mode");
        }
    }

    /**
     * A parse error and a top-level value that is not an object both end in the same SQLException
     * carrying the HTTP status.
     */
    @NotNull
    private static JsonObject parse(@NotNull String body, int statusCode) throws SQLException {
        try {
            final JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // handled below
        }
        throw new SQLException(
            "Invalid response from Cloudflare D1 API (HTTP " + statusCode + ")",
            "08006"
        );
    }

    /**
     * A missing or non-primitive success member counts as success; only a primitive whose boolean
     * reading is false fails the call.
     */
    private static boolean success(@NotNull JsonObject body) {
        final JsonElement value = body.get("success");
        return value == null || !value.isJsonPrimitive() || value.getAsBoolean();
    }

    @Nullable
    private static JsonObject object(@Nullable JsonObject parent, @NotNull String name) {
        final JsonElement value = parent == null ? null : parent.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    @Nullable
    private static JsonArray array(@NotNull JsonObject parent, @NotNull String name) {
        final JsonElement value = parent.get(name);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Only JSON strings are returned; a number or boolean member gives null, not its text.
     */
    @Nullable
    protected static String string(@Nullable JsonObject parent, @NotNull String name) {
        final JsonElement value = parent == null ? null : parent.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString()
            : null;
    }

    /**
     * A missing member and JSON null both give null; a value that cannot be read as a long is an
     * invalid response.
     */
    @Nullable
    private static Long longValue(@NotNull JsonObject parent, @NotNull String name) throws SQLException {
        final JsonElement value = parent.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            return value.getAsLong();
        } catch (RuntimeException e) {
            throw invalidResponse("database file size");
        }
    }

    /**
     * Unlike longValue, any unreadable value becomes null, so bad paging info only turns off that
     * stop condition in listDatabases.
     */
    @Nullable
    private static Integer integer(@Nullable JsonObject parent, @NotNull String name) {
        final JsonElement value = parent == null ? null : parent.get(name);
        try {
            return value == null || value.isJsonNull() ? null : value.getAsInt();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * 401 and 403 map to 28000 and 404 to 3D000. Every other status, including 429 and the 200 of
     * a success:false body, maps to 08006. The status stays in the message because errorMessage
     * also matches on that text.
     */
    @NotNull
    private static SQLException apiError(int statusCode) {
        return new SQLException(
            "Cloudflare D1 API request failed (HTTP " + statusCode + ")",
            statusCode == 401 || statusCode == 403
                ? "28000"
                : statusCode == 404 ? "3D000" : "08006"
        );
    }

    @NotNull
    protected static SQLException invalidResponse(@NotNull String operation) {
        return new SQLException(
            "Cloudflare D1 " + operation + " response is invalid",
            "08006"
        );
    }

    /**
     * Null, empty and whitespace-only values are all rejected with SQLSTATE 08001.
     */
    @NotNull
    private static String required(@NotNull String name, @Nullable String value) throws SQLException {
        if (value == null || value.isBlank()) {
            throw new SQLException("Cloudflare D1 " + name + " is required", "08001");
        }
        return value;
    }

    /**
     * The value is matched as given, without trimming, so surrounding spaces make it invalid.
     */
    @NotNull
    private static String requiredIdentifier(@NotNull String name, @Nullable String value) throws SQLException {
        final String identifier = required(name, value);
        if (!IDENTIFIER.matcher(identifier).matches()) {
            throw new SQLException("Invalid Cloudflare D1 " + name, "08001");
        }
        return identifier;
    }

    /**
     * Uses the public API base when the setting is unset or blank, and trims any other value. Only
     * http or https with a host and no user info, query or fragment is accepted, and then one
     * trailing slash is dropped: a value ending "/client/v4/" becomes ".../client/v4". Syntax
     * errors from URI.create end in the same SQLException as a rejected URL.
     */
    @NotNull
    private static URI apiUrl(@Nullable String configured) throws SQLException {
        final String value = configured == null || configured.isBlank() ? DEFAULT_API_URL : configured.trim();
        try {
            final URI uri = URI.create(value);
            if (
                ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) &&
                uri.getHost() != null &&
                uri.getUserInfo() == null &&
                uri.getQuery() == null &&
                uri.getFragment() == null
            ) {
                return URI.create(value.endsWith("/") ? value.substring(0, value.length() - 1) : value);
            }
        } catch (IllegalArgumentException ignored) {
            // Handled as a connection setup error below.
        }
        throw new SQLException("Invalid Cloudflare D1 API URL", "08001");
    }

    /**
     * A missing or blank property gives the default; otherwise it must parse as a positive int of
     * milliseconds. "0", "-5" and "abc" all raise an SQLException naming the property, with the
     * parse error as its cause.
     */
    @NotNull
    private static Duration timeout(
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull String property,
        int defaultMilliseconds
    ) throws SQLException {
        final String value = configuration.getProperty(property);
        if (value == null || value.isBlank()) {
            return Duration.ofMillis(defaultMilliseconds);
        }
        try {
            final int milliseconds = Integer.parseInt(value);
            // Sends non-positive values down the NumberFormatException path so they get the same
            // message as text that does not parse.
            if (milliseconds <= 0) {
                throw new NumberFormatException();
            }
            return Duration.ofMillis(milliseconds);
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid Cloudflare D1 " + property, "08001", e);
        }
    }

}
