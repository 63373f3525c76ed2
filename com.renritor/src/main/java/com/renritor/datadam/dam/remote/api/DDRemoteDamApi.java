/*
 * Holds the constants shared by the Remote DAM clients: the GraphQL endpoint paths, the service
 * token header name, and the bounds for secrets and subscription leases. It also provides static
 * checks for subscriber IDs, service secrets and service URLs, which the clients run on input
 * before sending it.
 */
package com.renritor.datadam.dam.remote.api;

import java.net.URI;

public final class DDRemoteDamApi {

    public static final String GRAPHQL_PATH = "/internal/graphql";
    public static final String CALLBACK_GRAPHQL_PATH = "/internal/remote-dam/graphql";
    public static final String HEADER_SERVICE_TOKEN = "X-DD-Service-Token";
    public static final int MIN_SERVICE_SECRET_LENGTH = 32;
    public static final int MAX_SERVICE_SECRET_LENGTH = 512;
    public static final int MIN_SUBSCRIPTION_LEASE_SECONDS = 15;
    public static final int MAX_SUBSCRIPTION_LEASE_SECONDS = 300;

    private static final int MAX_SUBSCRIBER_ID_LENGTH = 256;
    private static final int MAX_SERVICE_URL_LENGTH = 4 * 1024;

    private DDRemoteDamApi() {
    }

    public static boolean isValidSubscriberId(String subscriberId) {
        return subscriberId != null
            && !subscriberId.isBlank()
            && subscriberId.length() <= MAX_SUBSCRIBER_ID_LENGTH;
    }

    public static boolean isValidServiceSecret(String secret) {
        return secret != null
            && secret.length() >= MIN_SERVICE_SECRET_LENGTH
            && secret.length() <= MAX_SERVICE_SECRET_LENGTH
            && secret.chars().allMatch(value -> value >= 0x21 && value <= 0x7e);
    }

    public static boolean isValidServiceUrl(String serviceUrl) {
        if (serviceUrl == null || serviceUrl.length() > MAX_SERVICE_URL_LENGTH) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and the catch below turns
            // that into false.
            var uri = URI.create(serviceUrl);
            return uri.getHost() != null
                && uri.getUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
                && (uri.getPort() == -1 || uri.getPort() >= 1 && uri.getPort() <= 65_535);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
