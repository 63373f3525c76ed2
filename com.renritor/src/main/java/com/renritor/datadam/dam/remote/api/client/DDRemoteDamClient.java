/*
 * GraphQL client for the Remote DAM service at GRAPHQL_PATH. It lists an account's sessions, finds
 * the account that owns a session, sends a message to a session, and registers or unregisters
 * callback subscriptions. Each operation has a blocking and a CompletionStage form that share the
 * same query text, variable builder and result reader. The variable builders check input on the
 * calling thread and throw IllegalArgumentException or NullPointerException before any request is
 * made. The readers turn malformed results into DDRemoteDamException through invalidResponse.
 */
package com.renritor.datadam.dam.remote.api.client;

import com.renritor.datadam.dam.remote.api.DDRemoteDamApi;
import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSession;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public final class DDRemoteDamClient extends DDRemoteDamGraphQlClient {

    /**
     * This fixed 10-second read timeout goes to the superclass; unlike the callback client,
     * callers cannot change it.
     */
    private static final int READ_TIMEOUT_MILLIS = 10_000;
    private static final String SESSIONS_FIELD = "remoteDamSessions";
    private static final String SESSION_ACCOUNT_FIELD = "remoteDamSessionAccount";
    private static final String SEND_FIELD = "sendRemoteDamMessage";
    private static final String SESSIONS_OPERATION = "RemoteDamSessions";
    private static final String SESSION_ACCOUNT_OPERATION = "RemoteDamSessionAccount";
    private static final String SEND_OPERATION = "SendRemoteDamMessage";
    /**
     * The five selected fields are the ones readSessions reads with readString. Adding a field to
     * DDRemoteDamSession needs a change in both places.
     */
    private static final String SESSIONS_QUERY = """
        query RemoteDamSessions($accountId: ID!) {
            remoteDamSessions(accountId: $accountId) {
                appDeploymentId appInstanceId damSessionId product version
            }
        }
        """;
    private static final String SESSION_ACCOUNT_QUERY = """
        query RemoteDamSessionAccount($damSessionId: ID!) {
            remoteDamSessionAccount(damSessionId: $damSessionId)
        }
        """;
    private static final String SEND_MUTATION = """
        mutation SendRemoteDamMessage($accountId: ID!, $damSessionId: ID!, $message: RemoteDamMessageInput!) {
            sendRemoteDamMessage(accountId: $accountId, damSessionId: $damSessionId, message: $message)
        }
        """;
    private static final String REGISTER_MUTATION = """
        mutation RegisterRemoteDamSubscription($input: RemoteDamSubscriptionInput!) {
            registerRemoteDamSubscription(input: $input)
        }
        """;
    private static final String UNREGISTER_MUTATION = """
        mutation UnregisterRemoteDamSubscription($subscriberId: String!, $subscriptionId: ID!) {
            unregisterRemoteDamSubscription(subscriberId: $subscriberId, subscriptionId: $subscriptionId)
        }
        """;

    public DDRemoteDamClient(String serviceUrl, String serviceSecret) {
        super(serviceUrl, serviceSecret, DDRemoteDamApi.GRAPHQL_PATH, READ_TIMEOUT_MILLIS);
    }

    /**
     * A null accountId throws NullPointerException inside Map.of's argument, before any request is
     * made.
     */
    public List<DDRemoteDamSession> getSessions(UUID accountId) throws DDRemoteDamException {
        return readSessions(request(
            SESSIONS_OPERATION,
            SESSIONS_QUERY,
            Map.of("accountId", Objects.requireNonNull(accountId).toString()),
            SESSIONS_FIELD
        ));
    }

    public CompletionStage<List<DDRemoteDamSession>> getSessionsAsync(UUID accountId) {
        return requestAsync(
            SESSIONS_OPERATION,
            SESSIONS_QUERY,
            Map.of("accountId", Objects.requireNonNull(accountId).toString()),
            SESSIONS_FIELD,
            DDRemoteDamClient::readSessions
        );
    }

    /**
     * A null damSessionId throws NullPointerException at isBlank in sessionAccountVariables,
     * before any request is made.
     */
    public UUID getSessionAccount(String damSessionId) throws DDRemoteDamException {
        return readSessionAccount(request(
            SESSION_ACCOUNT_OPERATION,
            SESSION_ACCOUNT_QUERY,
            sessionAccountVariables(damSessionId),
            SESSION_ACCOUNT_FIELD
        ));
    }

    public CompletionStage<UUID> getSessionAccountAsync(String damSessionId) {
        return requestAsync(
            SESSION_ACCOUNT_OPERATION,
            SESSION_ACCOUNT_QUERY,
            sessionAccountVariables(damSessionId),
            SESSION_ACCOUNT_FIELD,
            DDRemoteDamClient::readSessionAccount
        );
    }

    /**
     * The service's boolean answer is returned as it is. Unlike callback delivery, false is a
     * normal result here, not an exception.
     */
    public boolean sendMessage(
        UUID accountId,
        String damSessionId,
        DDRemoteDamMessage message
    ) throws DDRemoteDamException {
        return readBoolean(request(
            SEND_OPERATION,
            SEND_MUTATION,
            messageVariables(accountId, damSessionId, message),
            SEND_FIELD
        ));
    }

    public CompletionStage<Boolean> sendMessageAsync(
        UUID accountId,
        String damSessionId,
        DDRemoteDamMessage message
    ) {
        return requestAsync(
            SEND_OPERATION,
            SEND_MUTATION,
            messageVariables(accountId, damSessionId, message),
            SEND_FIELD,
            DDRemoteDamGraphQlClient::readBoolean
        );
    }

    /**
     * Returns the lease in seconds granted by the service, which readLease guarantees lies between
     * 15 and 300 inclusive. Input problems throw IllegalArgumentException from
     * subscriptionVariables before the request is made.
     */
    public int registerSubscription(
        String subscriberId,
        UUID subscriptionId,
        UUID accountId,
        String damSessionId,
        String topic,
        String callbackUrl,
        String callbackSecret
    ) throws DDRemoteDamException {
        return readLease(request(
            "RegisterRemoteDamSubscription",
            REGISTER_MUTATION,
            subscriptionVariables(
                subscriberId,
                subscriptionId,
                accountId,
                damSessionId,
                topic,
                callbackUrl,
                callbackSecret
            ),
            "registerRemoteDamSubscription"
        ));
    }

    public CompletionStage<Integer> registerSubscriptionAsync(
        String subscriberId,
        UUID subscriptionId,
        UUID accountId,
        String damSessionId,
        String topic,
        String callbackUrl,
        String callbackSecret
    ) {
        return requestAsync(
            "RegisterRemoteDamSubscription",
            REGISTER_MUTATION,
            subscriptionVariables(
                subscriberId,
                subscriptionId,
                accountId,
                damSessionId,
                topic,
                callbackUrl,
                callbackSecret
            ),
            "registerRemoteDamSubscription",
            DDRemoteDamClient::readLease
        );
    }

    /**
     * The subscriber ID is checked the same way as on registration, and the service's boolean
     * answer is returned unchanged.
     */
    public boolean unregisterSubscription(String subscriberId, UUID subscriptionId) throws DDRemoteDamException {
        return readBoolean(request(
            "UnregisterRemoteDamSubscription",
            UNREGISTER_MUTATION,
            unsubscriptionVariables(subscriberId, subscriptionId),
            "unregisterRemoteDamSubscription"
        ));
    }

    public CompletionStage<Boolean> unregisterSubscriptionAsync(String subscriberId, UUID subscriptionId) {
        return requestAsync(
            "UnregisterRemoteDamSubscription",
            UNREGISTER_MUTATION,
            unsubscriptionVariables(subscriberId, subscriptionId),
            "unregisterRemoteDamSubscription",
            DDRemoteDamGraphQlClient::readBoolean
        );
    }

    /**
     * An empty array gives an empty list. If any element is not an object or lacks a non-blank
     * field, the whole call fails, with no partial list. List.copyOf makes the result
     * unmodifiable.
     */
    private static List<DDRemoteDamSession> readSessions(JsonElement result) throws DDRemoteDamException {
        if (!result.isJsonArray()) {
            throw invalidResponse();
        }
        var sessions = new ArrayList<DDRemoteDamSession>();
        for (var value : result.getAsJsonArray()) {
            var session = readObject(value);
            sessions.add(new DDRemoteDamSession(
                readString(session, "appDeploymentId"),
                readString(session, "appInstanceId"),
                readString(session, "damSessionId"),
                readString(session, "product"),
                readString(session, "version")
            ));
        }
        return List.copyOf(sessions);
    }

    /**
     * The answer must be a JSON string holding a canonical UUID.
     */
    private static UUID readSessionAccount(JsonElement result) throws DDRemoteDamException {
        if (!result.isJsonPrimitive() || !result.getAsJsonPrimitive().isString()) {
            throw invalidResponse();
        }
        UUID accountId;
        try {
            accountId = UUID.fromString(result.getAsString());
        } catch (IllegalArgumentException e) {
            throw invalidResponse();
        }
        // UUID.fromString also accepts short forms such as "1-2-3-4-5", which toString renders as
        // "00000001-0002-0003-0004-000000000005". The round-trip comparison rejects those forms,
        // and ignoring case still allows uppercase hex.
        if (!accountId.toString().equalsIgnoreCase(result.getAsString())) {
            throw invalidResponse();
        }
        return accountId;
    }

    private static int readLease(JsonElement result) throws DDRemoteDamException {
        if (!result.isJsonPrimitive() || !result.getAsJsonPrimitive().isNumber()) {
            throw invalidResponse();
        }
        int leaseSeconds;
        try {
            // intValueExact accepts 30 and also 30.0, whose fraction is zero. It throws
            // ArithmeticException for 30.5 or for values beyond int range, such as 1e10. A value
            // of 10 converts but then fails the 15 to 300 check below.
            leaseSeconds = result.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw invalidResponse();
        }
        if (
            leaseSeconds < DDRemoteDamApi.MIN_SUBSCRIPTION_LEASE_SECONDS
                || leaseSeconds > DDRemoteDamApi.MAX_SUBSCRIPTION_LEASE_SECONDS
        ) {
            throw invalidResponse();
        }
        return leaseSeconds;
    }

    private static Map<String, ?> sessionAccountVariables(String damSessionId) {
        // Session IDs are capped at 256 characters, the same limit as subscriber IDs and
        // subscription text. A null ID throws NullPointerException here.
        if (damSessionId.isBlank() || damSessionId.length() > 256) {
            throw new IllegalArgumentException("Invalid session ID");
        }
        return Map.of("damSessionId", damSessionId);
    }

    private static Map<String, ?> messageVariables(
        UUID accountId,
        String damSessionId,
        DDRemoteDamMessage message
    ) {
        // Only blankness is checked here, and a null ID throws NullPointerException.
        if (damSessionId.isBlank()) {
            throw new IllegalArgumentException("A session ID is required");
        }
        return Map.of(
            "accountId", Objects.requireNonNull(accountId).toString(),
            "damSessionId", damSessionId,
            "message", Objects.requireNonNull(message)
        );
    }

    private static Map<String, ?> subscriptionVariables(
        String subscriberId,
        UUID subscriptionId,
        UUID accountId,
        String damSessionId,
        String topic,
        String callbackUrl,
        String callbackSecret
    ) {
        requireSubscriberId(subscriberId);
        requireText(topic);
        // The session ID is optional on registration. When present it must be non-blank and at
        // most 256 characters.
        if (damSessionId != null) {
            requireText(damSessionId);
        }
        // The callback URL and secret must pass the same rules as a service URL and secret: a bare
        // http or https origin, and 32 to 512 printable ASCII characters.
        if (!DDRemoteDamApi.isValidServiceUrl(callbackUrl)) {
            throw new IllegalArgumentException("Invalid Remote DAM callback URL");
        }
        if (!DDRemoteDamApi.isValidServiceSecret(callbackSecret)) {
            throw new IllegalArgumentException("Invalid Remote DAM callback secret");
        }
        // A HashMap is used because damSessionId may be null, and Map.of rejects null values. The
        // outer Map.of is fine because input itself is never null.
        var input = new HashMap<String, Object>();
        input.put("subscriberId", subscriberId);
        input.put("subscriptionId", Objects.requireNonNull(subscriptionId).toString());
        input.put("accountId", Objects.requireNonNull(accountId).toString());
        input.put("damSessionId", damSessionId);
        input.put("topic", topic);
        input.put("callbackUrl", callbackUrl);
        input.put("callbackSecret", callbackSecret);
        return Map.of("input", input);
    }

    /**
     * Only the subscriber ID is validated; a null subscriptionId throws NullPointerException.
     */
    private static Map<String, ?> unsubscriptionVariables(String subscriberId, UUID subscriptionId) {
        requireSubscriberId(subscriberId);
        return Map.of(
            "subscriberId", subscriberId,
            "subscriptionId", Objects.requireNonNull(subscriptionId).toString()
        );
    }

    /**
     * Applies the same non-blank string rule as the protocol decoder, but throws the checked
     * DDRemoteDamException, because failures here come from server responses rather than caller
     * input.
     */
    private static String readString(
        JsonObject object,
        String field
    ) throws DDRemoteDamException {
        var value = object.get(field);
        if (value == null
            || !value.isJsonPrimitive()
            || !value.getAsJsonPrimitive().isString()
            || value.getAsString().isBlank()
        ) {
            throw invalidResponse();
        }
        return value.getAsString();
    }

    /**
     * Rejects a null or blank subscriber ID, or one longer than 256 characters.
     */
    private static void requireSubscriberId(String subscriberId) {
        if (!DDRemoteDamApi.isValidSubscriberId(subscriberId)) {
            throw new IllegalArgumentException("Invalid subscription metadata");
        }
    }

    /**
     * Rejects blank text or text over 256 characters; a null value throws NullPointerException
     * instead.
     */
    private static void requireText(String value) {
        if (value.isBlank() || value.length() > 256) {
            throw new IllegalArgumentException("Invalid subscription metadata");
        }
    }
}
