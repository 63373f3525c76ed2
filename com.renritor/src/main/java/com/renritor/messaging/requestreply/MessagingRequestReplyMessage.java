/*
 * Holds one request/reply envelope that the transport carries. The constructor enforces which
 * fields each Type may carry. response and failure build replies from a request and copy its
 * requestId and replyTo, which lets the requester match the reply to its pending call.
 */
package com.renritor.messaging.requestreply;

import java.util.Objects;
import java.util.UUID;

/**
 * Transport-neutral request/reply envelope. Its identifiers are opaque correlation values.
 */
public record MessagingRequestReplyMessage<P>(
        UUID requestId,
        UUID replyTo,
        Type type,
        P payload,
        Error error) {
    public enum Type {REQUEST, RESPONSE, ERROR}

    public enum Error {NO_HANDLER, OVERLOADED, HANDLER_FAILED}

    public MessagingRequestReplyMessage {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(replyTo);
        Objects.requireNonNull(type);
        // REQUEST needs a payload, ERROR needs an error and no payload, and only ERROR may carry
        // an error; a RESPONSE with a null payload is allowed.
        if (type == Type.REQUEST && payload == null || type == Type.ERROR && (
                error == null || payload != null) || type != Type.ERROR && error != null) {
            throw new IllegalArgumentException("Invalid request/reply message");
        }
    }

    public static <P> MessagingRequestReplyMessage<P> request(
            UUID requestId, UUID replyTo, P payload) {
        return new MessagingRequestReplyMessage<>(
                requestId, replyTo, Type.REQUEST, Objects.requireNonNull(payload), null);
    }

    /**
     * Keeps replyTo, so the reply is addressed to the requesting endpoint's id.
     */
    public MessagingRequestReplyMessage<P> response(P result) {
        requireRequest();
        return new MessagingRequestReplyMessage<>(
                requestId, replyTo, Type.RESPONSE, result, null);
    }

    public MessagingRequestReplyMessage<P> failure(Error reason) {
        requireRequest();
        return new MessagingRequestReplyMessage<>(
                requestId, replyTo, Type.ERROR, null, Objects.requireNonNull(reason));
    }

    /**
     * Throws IllegalStateException when a response or error is asked to be answered.
     */
    private void requireRequest() {
        if (type != Type.REQUEST)
            throw new IllegalStateException("Only a request can be answered");
    }
}
