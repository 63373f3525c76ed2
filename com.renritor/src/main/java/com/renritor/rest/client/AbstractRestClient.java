package com.renritor.rest.client;

import com.google.gson.Gson;
import org.renranex.dbeaver.DBException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base of REST clients for one service: builds URIs under the service URL, sends requests over
 * java.net.http and reads JSON bodies with Gson. A non-2xx status becomes the exception that
 * mapErrorResponse returns.
 */
public abstract class AbstractRestClient {
    private static final Gson gson = new Gson();

    private final String serviceUrl;
    private final int readTimeoutMs;
    private final List<Map.Entry<String, String>> defaultHeaders;
    private final HttpClient httpClient;

    /**
     * Non-positive timeouts leave the connection and the request without a deadline. Every
     * request sent through execute carries the default headers.
     */
    protected AbstractRestClient(
        String serviceUrl,
        int connectTimeoutMs,
        int readTimeoutMs,
        List<Map.Entry<String, String>> defaultHeaders,
        HttpClient.Redirect redirect
    ) {
        this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        this.readTimeoutMs = readTimeoutMs;
        this.defaultHeaders = List.copyOf(defaultHeaders);
        HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(redirect);
        if (connectTimeoutMs > 0) {
            builder.connectTimeout(Duration.ofMillis(connectTimeoutMs));
        }
        httpClient = builder.build();
    }

    protected HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Resolves a path relative to the service URL and appends the query parameters, URL-encoded.
     */
    protected URI buildUri(String path, Map<String, ?> query) {
        String uri = serviceUrl + "/" + path;
        if (!query.isEmpty()) {
            uri += query.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(String.valueOf(entry.getValue())))
                .collect(Collectors.joining("&", "?", ""));
        }
        return URI.create(uri);
    }

    protected HttpRequest.BodyPublisher createBodyPublisher(Object body, MediaType mediaType) {
        return switch (mediaType) {
            case JSON -> HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8);
        };
    }

    /**
     * Sends the request and returns its body as a String, or read from JSON into any other type.
     */
    protected <T> T execute(HttpRequest.Builder request, Class<T> resultType) throws DBException {
        defaultHeaders.forEach(header -> request.header(header.getKey(), header.getValue()));
        if (readTimeoutMs > 0) {
            request.timeout(Duration.ofMillis(readTimeoutMs));
        }
        HttpRequest built = request.build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(built, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DBException("Request to " + built.uri() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Request to " + built.uri() + " was interrupted", e);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw mapErrorResponse(response.statusCode(), response.body(), built.uri());
        }
        return resultType == String.class ? resultType.cast(response.body()) : gson.fromJson(response.body(), resultType);
    }

    /**
     * Turns a non-2xx response into the exception execute throws; subclasses return their own.
     */
    protected DBException mapErrorResponse(int code, String body, URI uri) {
        return new DBException("Request to " + uri + " failed: HTTP " + code);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
