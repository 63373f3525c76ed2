/*
 * Delivers one Remote DAM message for a subscription to a callback service through a single
 * GraphQL mutation at CALLBACK_GRAPHQL_PATH, either blocking or as a CompletionStage. Transport
 * and result-field extraction come from DDRemoteDamGraphQlClient through request and requestAsync.
 * Both forms build their variables with deliveryVariables, and readDeliveryResult turns any answer
 * other than true into a DDRemoteDamException.
 */
package com.renritor.datadam.dam.remote.api.client;

import com.renritor.datadam.dam.remote.api.DDRemoteDamApi;
import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public final class DDRemoteDamCallbackClient extends DDRemoteDamGraphQlClient {

    private static final String DELIVER_FIELD = "deliverRemoteDamMessage";
    private static final String DELIVER_OPERATION = "DeliverRemoteDamMessage";
    private static final String DELIVER_MUTATION = """
        mutation DeliverRemoteDamMessage($subscriptionId: ID!, $accountId: ID!,
            $session: RemoteDamSessionInfoInput!, $message: RemoteDamMessageInput!) {
            deliverRemoteDamMessage(subscriptionId: $subscriptionId, accountId: $accountId, session: $session, message: $message)
        }
        """;

    public DDRemoteDamCallbackClient(String serviceUrl, String serviceSecret) {
        // The default timeout becomes 30000 ms through timeoutMillis.
        this(serviceUrl, serviceSecret, Duration.ofSeconds(30));
    }

    /**
     * timeoutMillis is evaluated as a constructor argument, so an invalid timeout throws
     * IllegalArgumentException before the superclass is constructed.
     */
    public DDRemoteDamCallbackClient(String serviceUrl, String serviceSecret, Duration deliveryTimeout) {
        super(
            serviceUrl,
            serviceSecret,
            DDRemoteDamApi.CALLBACK_GRAPHQL_PATH,
            timeoutMillis(deliveryTimeout)
        );
    }

    public void deliver(
        UUID subscriptionId,
        UUID accountId,
        DDRemoteDamSessionInfo session,
        DDRemoteDamMessage message
    ) throws DDRemoteDamException {
        readDeliveryResult(request(
            DELIVER_OPERATION,
            DELIVER_MUTATION,
            deliveryVariables(subscriptionId, accountId, session, message),
            DELIVER_FIELD
        ));
    }

    /**
     * deliveryVariables runs on the calling thread, so a null argument throws NullPointerException
     * at once instead of completing the stage exceptionally.
     */
    public CompletionStage<Void> deliverAsync(
        UUID subscriptionId,
        UUID accountId,
        DDRemoteDamSessionInfo session,
        DDRemoteDamMessage message
    ) {
        return requestAsync(
            DELIVER_OPERATION,
            DELIVER_MUTATION,
            deliveryVariables(subscriptionId, accountId, session, message),
            DELIVER_FIELD,
            DDRemoteDamCallbackClient::readDeliveryResult
        );
    }

    private static Map<String, ?> deliveryVariables(
        UUID subscriptionId,
        UUID accountId,
        DDRemoteDamSessionInfo session,
        DDRemoteDamMessage message
    ) {
        // Both UUIDs are sent as their string form for the ID! variables. The session and message
        // are passed on as objects.
        return Map.of(
            "subscriptionId", Objects.requireNonNull(subscriptionId).toString(),
            "accountId", Objects.requireNonNull(accountId).toString(),
            "session", Objects.requireNonNull(session),
            "message", Objects.requireNonNull(message)
        );
    }
    /**
     * Returns null only to satisfy the Void result type. An answer of false becomes a
     * DDRemoteDamException, so the sync and async forms fail the same way.
     */
    private static Void readDeliveryResult(JsonElement result) throws DDRemoteDamException {
        if (!readBoolean(result)) {
            throw new DDRemoteDamException("Remote DAM callback was not accepted");
        }
        return null;
    }


    /**
     * The allowed range is 1 ms up to Integer.MAX_VALUE ms, so the int cast cannot overflow.
     * Duration.ofNanos(500_000) is rejected, because toMillis would otherwise truncate it to 0.
     * Fractions are dropped, so 1.5 ms becomes 1. A null timeout throws NullPointerException.
     */
    private static int timeoutMillis(Duration timeout) {
        if (
            timeout.isNegative()
                || timeout.compareTo(Duration.ofMillis(1)) < 0
                || timeout.compareTo(Duration.ofMillis(Integer.MAX_VALUE)) > 0
        ) {
            throw new IllegalArgumentException("Invalid callback delivery timeout");
        }
        return (int) timeout.toMillis();
    }
}
