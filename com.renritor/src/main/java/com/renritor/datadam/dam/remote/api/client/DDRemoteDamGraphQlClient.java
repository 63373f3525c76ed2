/*
 * Sends GraphQL POST requests to a Remote DAM service, either blocking or asynchronously, and
 * returns one named field from the response's data object. Both paths build the request in
 * createRequest, with the service secret header and a JSON body, and parse the reply in
 * readResult, which turns GraphQL errors, bad JSON or a missing result into DDRemoteDamException.
 * The async path bounds the HTTP send with the client's timeout and maps failures through
 * requestFailure. It returns a stage whose cancellation reaches the transport request. Static
 * readers check JSON shapes for code that converts results.
 */
package com.renritor.datadam.dam.remote.api.client;

import com.renritor.datadam.dam.remote.api.DDRemoteDamApi;
import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.rest.client.AbstractRestClient;
import com.renritor.rest.client.MediaType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.renranex.dbeaver.DBException;
import org.renranex.utils.CommonUtils;

abstract class DDRemoteDamGraphQlClient extends AbstractRestClient {
    /**
     * Sent unchanged in the service token header of every request; the constructor rejects values
     * that fail the API's secret check.
     */
    private final String serviceSecret;
    private final String endpoint;
    private final Duration requestTimeout;

    DDRemoteDamGraphQlClient(String serviceUrl, String serviceSecret, String endpoint, int requestTimeoutMs) {
        // The second argument is capped at 5,000 ms, so 30,000 gives 5,000 while 2,000 stays
        // 2,000; redirects are never followed, and the URL is checked before the superclass
        // receives it.
        super(requireValidServiceUrl(serviceUrl), Math.min(5_000, requestTimeoutMs), requestTimeoutMs, List.of(), HttpClient.Redirect.NEVER);
        if (!DDRemoteDamApi.isValidServiceSecret(serviceSecret)) {
            throw new IllegalArgumentException("A valid Remote DAM service secret is required");
        }
        this.serviceSecret = serviceSecret;
        this.endpoint = endpoint;
        // Non-positive values fall back to 120,000 ms for the per-request and async bound, while
        // the superclass still receives the original value.
        requestTimeout = Duration.ofMillis(requestTimeoutMs > 0 ? requestTimeoutMs : 120_000L);
    }

    final JsonElement request(
        String operation,
        String query,
        Map<String, ?> variables,
        String resultField
    ) throws DDRemoteDamException {
        try {
            // Any DBException from building, sending or parsing goes through requestFailure, which
            // returns a DDRemoteDamException from readResult unchanged.
            return readResult(execute(createRequest(operation, query, variables), String.class), resultField);
        } catch (DBException e) {
            throw requestFailure(e);
        }
    }

    final CompletionStage<JsonElement> requestAsync(
        String operation,
        String query,
        Map<String, ?> variables,
        String resultField
    ) {
        try {
            HttpRequest request = createRequest(operation, query, variables).build();
            CompletableFuture<HttpResponse<String>> response = getHttpClient()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The copy lets orTimeout fail only this view with a TimeoutException, so the
            // transport future has to be cancelled explicitly below.
            CompletableFuture<HttpResponse<String>> boundedResponse = response.copy()
                .orTimeout(requestTimeout.toMillis(), TimeUnit.MILLISECONDS);
            // A timeout or cancellation of the bounded copy cancels the transport request.
            CompletableFuture<HttpResponse<String>> cancellableResponse = boundedResponse.whenComplete((ignored, failure) -> {
                if (failure instanceof TimeoutException || boundedResponse.isCancelled()) {
                    response.cancel(true);
                }
            });
            CompletableFuture<JsonElement> result = cancellableResponse.handle((httpResponse, failure) -> {
                    if (failure != null) {
                        // handle receives failures from the dependent stage wrapped in
                        // CompletionException; requestFailure unwraps them, so a timeout surfaces
                        // as a DDRemoteDamException caused by an HttpTimeoutException.
                        throw new CompletionException(requestFailure(failure));
                    }
                    try {
                        int statusCode = httpResponse.statusCode();
                        if (statusCode < 200 || statusCode >= 300) {
                            // Only the status code is reported and the body is not read, so any
                            // non-2xx status fails even if the body holds GraphQL output.
                            throw mapErrorResponse(statusCode, "", request.uri());
                        }
                        return readResult(httpResponse.body(), resultField);
                    } catch (DDRemoteDamException e) {
                        throw new CompletionException(e);
                    }
                });
            // Cancelling the returned stage also cancels the underlying futures.
            return propagateCancellation(result, boundedResponse);
        } catch (DBException | RuntimeException e) {
            // Failures while building the URI or body come back as a failed stage instead of being
            // thrown, so callers see every error through the stage.
            return CompletableFuture.failedFuture(requestFailure(e));
        }
    }

    final <T> CompletionStage<T> requestAsync(
        String operation,
        String query,
        Map<String, ?> variables,
        String resultField,
        ResultReader<T> resultReader
    ) {
        CompletableFuture<JsonElement> request = requestAsync(operation, query, variables, resultField).toCompletableFuture();
        CompletableFuture<T> result = request
            .thenApply(value -> {
                try {
                    // The reader's checked exception is wrapped so the stage fails with it as the
                    // cause, the same way transport and parsing failures are reported.
                    return resultReader.read(value);
                } catch (DDRemoteDamException e) {
                    throw new CompletionException(e);
                }
            });
        // request is the handoff stage from the other overload, so cancelling it continues down
        // that overload's own chain to the transport.
        return propagateCancellation(result, request);
    }

    private static <T> CompletionStage<T> propagateCancellation(
        CompletableFuture<T> result,
        CompletableFuture<?> request
    ) {
        // A fresh future is needed because cancelling a dependent CompletableFuture does not
        // cancel the futures it came from; this one forwards results outward and cancellation
        // inward.
        CompletableFuture<T> handoff = new CompletableFuture<>();
        result.whenComplete((value, failure) -> {
            if (failure == null) {
                handoff.complete(value);
            } else {
                handoff.completeExceptionally(failure);
            }
        });
        handoff.whenComplete((ignored, failure) -> {
            // Only cancellation is propagated; a normal or exceptional result copied from result
            // needs no further action.
            if (handoff.isCancelled()) {
                result.cancel(true);
                request.cancel(true);
            }
        });
        return handoff;
    }

    private HttpRequest.Builder createRequest(
        String operation,
        String query,
        Map<String, ?> variables
    ) throws DBException {
        // The endpoint's leading slash is stripped before buildUri and no query parameters are
        // added; Map.of rejects nulls, so operation, query and variables must all be non-null.
        return HttpRequest.newBuilder(buildUri(CommonUtils.removeLeadingSlash(endpoint), Map.of()))
            .timeout(requestTimeout)
            .header(DDRemoteDamApi.HEADER_SERVICE_TOKEN, serviceSecret)
            .header("Content-Type", MediaType.JSON.toString())
            .header("Accept", MediaType.JSON.toString())
            .header("Cache-Control", "no-store")
            .POST(createBodyPublisher(Map.of(
                "operationName", operation,
                "query", query,
                "variables", variables
            ), MediaType.JSON));
    }

    private static JsonElement readResult(String responseBody, String resultField) throws DDRemoteDamException {
        JsonObject response;
        try {
            // Unparseable text becomes the generic invalid-response error, and a body that parses
            // to anything but an object fails in readObject.
            response = readObject(JsonParser.parseString(responseBody));
        } catch (JsonParseException e) {
            throw invalidResponse();
        }
        JsonElement errors = response.get("errors");
        // GraphQL errors are reported without the service's diagnostics.
        if (errors != null && (!errors.isJsonArray() || !errors.getAsJsonArray().isEmpty())) {
            throw new DDRemoteDamException("Remote DAM GraphQL request failed");
        }
        JsonObject data = readObject(response.get("data"));
        JsonElement result = data.get(resultField);
        // A missing field and an explicit JSON null both count as invalid, so callers always get a
        // non-null value.
        if (result == null || result.isJsonNull()) {
            throw invalidResponse();
        }
        return result;
    }

    @Override
    protected DDRemoteDamException mapErrorResponse(int code, String body, URI uri) {
        return new DDRemoteDamException("Remote DAM request failed: HTTP " + code);
    }

    static boolean readBoolean(JsonElement element) throws DDRemoteDamException {
        // Only a JSON boolean is accepted; a string such as true in quotes, or a number, is
        // rejected.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        throw invalidResponse();
    }

    static JsonObject readObject(JsonElement element) throws DDRemoteDamException {
        // Used for both the whole response and its data member, so a missing data object is also
        // reported as an invalid response.
        if (element == null || !element.isJsonObject()) {
            throw invalidResponse();
        }
        return element.getAsJsonObject();
    }

    static DDRemoteDamException invalidResponse() {
        return new DDRemoteDamException("Invalid Remote DAM response");
    }

    private static DDRemoteDamException requestFailure(Throwable throwable) {
        Throwable cause = throwable;
        // Nested layers are peeled off, so
        // CompletionException(CompletionException(TimeoutException)) reduces to the
        // TimeoutException, which becomes an HttpTimeoutException inside a DDRemoteDamException.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        Throwable normalized = cause instanceof TimeoutException
            ? withCause(new HttpTimeoutException("Remote DAM service request timed out"), cause)
            : cause;
        // Existing DAM exceptions, such as those from readResult or mapErrorResponse, are returned
        // as they are to keep their messages.
        if (normalized instanceof DDRemoteDamException damException) {
            return damException;
        }
        return new DDRemoteDamException("Remote DAM service request failed", normalized);
    }

    private static HttpTimeoutException withCause(HttpTimeoutException exception, Throwable cause) {
        exception.initCause(cause);
        return exception;
    }

    private static String requireValidServiceUrl(String serviceUrl) {
        if (!DDRemoteDamApi.isValidServiceUrl(serviceUrl)) {
            throw new IllegalArgumentException("Invalid Remote DAM service URL");
        }
        return serviceUrl;
    }

    @FunctionalInterface
    interface ResultReader<T> {
        T read(JsonElement element) throws DDRemoteDamException;
    }
}
