/*
 * Immutable record for one RPC message. A request carries an operation and arguments, a response
 * carries a payload, and an error carries an error code with optional exception details. The
 * compact constructor rejects any other mix of fields, and the factories build each valid shape.
 */
package com.renritor.messaging.rpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public record MessagingRpcMessage<P>(MessagingRpcMessage.Type type, String operation, List<P> arguments,
                                     P payload, MessagingRpcMessage.Error error,
                                     MessagingRpcExceptionDetails exception) {
    public enum Type {REQUEST, RESPONSE, ERROR}

    public enum Error {UNKNOWN_SERVICE, UNKNOWN_OPERATION, INVALID_REQUEST, HANDLER_FAILED, CODEC_FAILED}

    public MessagingRpcMessage {
        Objects.requireNonNull(type);
        // Copies the arguments into an unmodifiable list, so later changes to the caller's list
        // never reach the message; a null list throws NullPointerException.
        arguments = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(arguments)));
        if (exception != null && type != Type.ERROR)
            throw new IllegalArgumentException("RPC exception details require an error response");
        if (type == Type.REQUEST) {
            // A request needs a non-blank operation of at most 1024 characters and no payload or
            // error. Responses and errors need no operation and no arguments; an error needs an
            // error code and no payload.
            if (operation == null || operation.isBlank() || operation.length() > 1024 ||
                payload != null || error != null) throw new IllegalArgumentException("Invalid RPC request");
        } else if (operation != null || !arguments.isEmpty() ||
                   (type == Type.ERROR && (error == null || payload != null)) || (type == Type.RESPONSE && error != null))
            throw new IllegalArgumentException("Invalid RPC response");
    }

    public static <P> MessagingRpcMessage<P> request(String operation, List<P> arguments) {
        return new MessagingRpcMessage<>(Type.REQUEST, operation, arguments, null, null, null);
    }

    public static <P> MessagingRpcMessage<P> response(P payload) {
        return new MessagingRpcMessage<>(Type.RESPONSE, null, List.of(), payload, null, null);
    }

    public static <P> MessagingRpcMessage<P> failure(Error error) {
        return failure(error, null);
    }

    public static <P> MessagingRpcMessage<P> failure(Error error, MessagingRpcExceptionDetails exception) {
        return new MessagingRpcMessage<>(Type.ERROR, null, List.of(), null, Objects.requireNonNull(error), exception);
    }
}
