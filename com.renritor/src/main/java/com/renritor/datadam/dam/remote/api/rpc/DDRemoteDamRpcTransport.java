/*
 * Adapts a request-reply transport that carries JSON objects into one that carries RPC messages
 * with JSON element values. Outgoing messages go through send, which checks that the RPC message
 * type fits its frame type, wraps the message in a JSON envelope tagged with a protocol name and
 * hands it to the delegate, with at most 128 sends outstanding per instance. Incoming frames reach
 * subscribers only after decode rebuilds the RPC message, and envelopes with another protocol tag,
 * unknown names or an unexpected shape are dropped without notice. Request execution goes to an
 * optional executor, otherwise to the delegate.
 */
package com.renritor.datadam.dam.remote.api.rpc;

import com.renritor.datadam.dam.remote.api.requestreply.DDRemoteDamRequestReplyTransport;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamChannel;
import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.requestreply.MessagingRequestReplyMessage;
import com.renritor.messaging.requestreply.MessagingRequestReplyTransport;
import com.renritor.messaging.requestreply.MessagingSubscription;
import com.renritor.messaging.rpc.MessagingRpcExceptionDetails;
import com.renritor.messaging.rpc.MessagingRpcMessage;
import com.renritor.messaging.rpc.MessagingRpcTransport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public final class DDRemoteDamRpcTransport implements MessagingRequestReplyTransport<MessagingRpcMessage<JsonElement>> {
    private static final String PROTOCOL = "dbeaver.rpc.v2";
    /**
     * Every envelope has protocol and type. An error adds error and exception, a request adds
     * operation and a data array of arguments, and any other type adds only data, which is why
     * decode expects exactly 4, 4 or 3 members.
     */
    private static final String FIELD_PROTOCOL = "protocol";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ERROR = "error";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_EXCEPTION = "exception";
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_STACK_TRACE = "stackTrace";
    private static final String FIELD_TRUNCATED = "truncated";
    /**
     * Caps sends that were accepted but not yet completed by the delegate, so the 129th concurrent
     * send fails at once with OVERLOADED instead of waiting.
     */
    private static final int MAX_PENDING_SENDS = 128;

    private final MessagingRequestReplyTransport<JsonObject> delegate;
    private final Executor requestExecutor;
    /**
     * A permit is taken in send and given back when the delegate's future completes or when send
     * fails synchronously, so it is held only while a frame is in flight.
     */
    private final Semaphore sendBudget = new Semaphore(MAX_PENDING_SENDS);

    public DDRemoteDamRpcTransport(@NotNull MessagingRequestReplyTransport<JsonObject> delegate) {
        // With no executor, executeRequest falls through to the delegate.
        this(delegate, null);
    }

    public DDRemoteDamRpcTransport(
        @NotNull MessagingRequestReplyTransport<JsonObject> delegate,
        @Nullable Executor requestExecutor
    ) {
        this.delegate = Objects.requireNonNull(delegate);
        this.requestExecutor = requestExecutor;
    }

    @NotNull
    public static MessagingRpcTransport<JsonElement> forChannel(@NotNull DDRemoteDamChannel channel) {
        Objects.requireNonNull(channel);
        // Each topic lookup on the returned transport builds a new instance over the same channel,
        // so each call gets its own send budget.
        return topic -> forChannel(channel, topic);
    }

    @NotNull
    public static DDRemoteDamRpcTransport forChannel(@NotNull DDRemoteDamChannel channel, @NotNull String topic) {
        return new DDRemoteDamRpcTransport(DDRemoteDamRequestReplyTransport.forChannel(channel, topic));
    }

    @NotNull
    public static DDRemoteDamRpcTransport forChannel(
        @NotNull DDRemoteDamChannel channel,
        @NotNull String topic,
        @NotNull Executor requestExecutor
    ) {
        return new DDRemoteDamRpcTransport(
            DDRemoteDamRequestReplyTransport.forChannel(channel, topic),
            Objects.requireNonNull(requestExecutor)
        );
    }

    @Override
    public void executeRequest(@NotNull Runnable request) {
        if (requestExecutor == null) {
            delegate.executeRequest(request);
        } else {
            requestExecutor.execute(request);
        }
    }

    @NotNull
    @Override
    public MessagingSubscription subscribe(
        @NotNull UUID endpointId,
        @NotNull Listener<MessagingRpcMessage<JsonElement>> listener
    ) throws MessagingRequestReplyException {
        Objects.requireNonNull(endpointId);
        Objects.requireNonNull(listener);
        // The wrapper translates each JSON frame. A frame that decode rejects comes back as null
        // and is skipped, so the caller's listener never sees malformed or foreign-protocol
        // traffic, while disconnects pass straight through.
        return delegate.subscribe(endpointId, new Listener<JsonObject>() {
            @Override
            public void onMessage(@NotNull MessagingRequestReplyMessage<JsonObject> message) {
                MessagingRequestReplyMessage<MessagingRpcMessage<JsonElement>> decoded = decode(message);
                if (decoded != null) {
                    listener.onMessage(decoded);
                }
            }

            @Override
            public void onDisconnect() {
                listener.onDisconnect();
            }
        });
    }

    @NotNull
    @Override
    public CompletionStage<Void> send(@NotNull MessagingRequestReplyMessage<MessagingRpcMessage<JsonElement>> message) {
        // tryAcquire never blocks, so when all 128 permits are held the caller gets an already
        // failed future and no frame is built.
        if (!sendBudget.tryAcquire()) {
            return CompletableFuture.failedFuture(
                new MessagingRequestReplyException(MessagingRequestReplyException.Reason.OVERLOADED)
            );
        }
        try {
            MessagingRpcMessage<JsonElement> payload = message.payload();
            // Frames without a payload skip the type check. Otherwise a mismatch, such as a
            // request frame carrying a response, throws IllegalArgumentException, which the catch
            // turns into a failed future.
            if (payload != null) {
                requireType(message.type(), payload.type());
            }
            MessagingRequestReplyMessage<JsonObject> frame = new MessagingRequestReplyMessage<>(
                message.requestId(),
                message.replyTo(),
                message.type(),
                payload == null ? null : encode(payload),
                message.error()
            );
            // A separate future is completed only after the permit is released, so a caller that
            // sends again from its completion callback finds the permit already back.
            CompletableFuture<Void> result = new CompletableFuture<>();
            // A null future from the delegate throws here and lands in the catch, which releases
            // the permit, so the permit is not lost on that path either.
            Objects.requireNonNull(delegate.send(frame)).whenComplete((ignored, error) -> {
                sendBudget.release();
                if (error == null) {
                    result.complete(null);
                } else {
                    result.completeExceptionally(error);
                }
            });
            return result;
        } catch (RuntimeException | Error e) {
            // Any synchronous failure gives the permit back before it is reported, including a
            // type mismatch or an error message without an error code.
            sendBudget.release();
            return CompletableFuture.failedFuture(e);
        }
    }

    @NotNull
    private static JsonObject encode(@NotNull MessagingRpcMessage<JsonElement> message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty(FIELD_PROTOCOL, PROTOCOL);
        envelope.addProperty(FIELD_TYPE, message.type().name());
        // An error message needs a non-null error code. A missing exception is still written as
        // JSON null so the envelope keeps the four members that decode requires.
        if (message.type() == MessagingRpcMessage.Type.ERROR) {
            envelope.addProperty(FIELD_ERROR, Objects.requireNonNull(message.error()).name());
            envelope.add(
                FIELD_EXCEPTION,
                message.exception() == null ? JsonNull.INSTANCE : encodeException(message.exception())
            );
        } else if (message.type() == MessagingRpcMessage.Type.REQUEST) {
            envelope.addProperty(FIELD_OPERATION, message.operation());
            JsonArray arguments = new JsonArray();
            for (JsonElement argument : message.arguments()) {
                // Null arguments become JSON null to keep their positions. Each element is
                // deep-copied so the envelope shares no mutable tree with the caller's message.
                arguments.add(argument == null ? JsonNull.INSTANCE : argument.deepCopy());
            }
            envelope.add(FIELD_DATA, arguments);
        } else {
            // Every type other than request and error carries its single value under data. A null
            // payload is written as JSON null so data is always present.
            envelope.add(
                FIELD_DATA,
                message.payload() == null ? JsonNull.INSTANCE : message.payload().deepCopy()
            );
        }
        return envelope;
    }

    @NotNull
    private static JsonObject encodeException(@NotNull MessagingRpcExceptionDetails details) {
        // addProperty writes a null string as JSON null, so all four members are always present.
        // decodeException accepts null only for the message, and it reads type and stack trace as
        // strings.
        JsonObject exception = new JsonObject();
        exception.addProperty(FIELD_TYPE, details.type());
        exception.addProperty(FIELD_MESSAGE, details.message());
        exception.addProperty(FIELD_STACK_TRACE, details.stackTrace());
        exception.addProperty(FIELD_TRUNCATED, details.truncated());
        return exception;
    }

    @Nullable
    private static MessagingRequestReplyMessage<MessagingRpcMessage<JsonElement>> decode(
        @NotNull MessagingRequestReplyMessage<JsonObject> message
    ) {
        // Protocol-level error frames and empty frames have no envelope to read. They pass through
        // with a null RPC payload and keep their request id, reply target, frame type and error.
        if (message.type() == MessagingRequestReplyMessage.Type.ERROR || message.payload() == null) {
            return new MessagingRequestReplyMessage<>(
                message.requestId(),
                message.replyTo(),
                message.type(),
                null,
                message.error()
            );
        }

        try {
            JsonObject envelope = message.payload();
            // A missing or different protocol tag yields null, so the subscribe wrapper drops the
            // frame instead of failing.
            if (!PROTOCOL.equals(string(envelope, FIELD_PROTOCOL))) {
                return null;
            }
            // valueOf throws IllegalArgumentException for an unknown name, and string throws it
            // for a missing or non-string field. The final catch turns both into a dropped frame.
            MessagingRpcMessage.Type type = MessagingRpcMessage.Type.valueOf(string(envelope, FIELD_TYPE));
            requireType(message.type(), type);

            MessagingRpcMessage<JsonElement> payload;
            if (type == MessagingRpcMessage.Type.ERROR) {
                JsonElement exception = envelope.get(FIELD_EXCEPTION);
                // An error envelope must hold exactly protocol, type, error and exception. The
                // exception value may be JSON null, but the key must exist.
                if (envelope.size() != 4 || exception == null) {
                    return null;
                }
                payload = MessagingRpcMessage.failure(
                    MessagingRpcMessage.Error.valueOf(string(envelope, FIELD_ERROR)),
                    decodeException(exception)
                );
            } else {
                JsonElement data = envelope.get(FIELD_DATA);
                // Exact member counts reject extra fields. For example, a response envelope that
                // also carries an operation has 4 members instead of 3 and is dropped.
                if (data == null || envelope.size() != (type == MessagingRpcMessage.Type.REQUEST ? 4 : 3)) {
                    return null;
                }
                if (type == MessagingRpcMessage.Type.REQUEST) {
                    if (!data.isJsonArray()) {
                        return null;
                    }
                    List<JsonElement> arguments = new ArrayList<>(data.getAsJsonArray().size());
                    for (JsonElement argument : data.getAsJsonArray()) {
                        // JSON null arguments map back to Java null, mirroring encode, so a
                        // request sent with arguments [x, null] arrives as a two-element list
                        // ending in null.
                        arguments.add(argument.isJsonNull() ? null : argument.deepCopy());
                    }
                    payload = MessagingRpcMessage.request(string(envelope, FIELD_OPERATION), arguments);
                } else {
                    // A JSON null value becomes a null response payload, matching how encode
                    // writes a null payload.
                    payload = MessagingRpcMessage.response(data.isJsonNull() ? null : data.deepCopy());
                }
            }
            return new MessagingRequestReplyMessage<>(
                message.requestId(),
                message.replyTo(),
                message.type(),
                payload,
                message.error()
            );
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught. It covers unknown enum names, bad or
            // missing fields, invalid exception details and frame type mismatches, all of which
            // drop the frame.
            return null;
        }
    }

    @Nullable
    private static MessagingRpcExceptionDetails decodeException(@NotNull JsonElement value) {
        // A JSON null exception means the failure carried no details.
        if (value.isJsonNull()) {
            return null;
        }
        if (!value.isJsonObject()) {
            throw new IllegalArgumentException("Expected RPC exception details");
        }
        JsonObject exception = value.getAsJsonObject();
        JsonElement message = exception.get(FIELD_MESSAGE);
        JsonElement truncated = exception.get(FIELD_TRUNCATED);
        // The check requires the four members written by encodeException, with message present and
        // truncated a JSON boolean. The string helper then checks type and stackTrace when the
        // details are built.
        if (exception.size() != 4
            || message == null
            || truncated == null
            || !truncated.isJsonPrimitive()
            || !truncated.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid RPC exception details");
        }
        return new MessagingRpcExceptionDetails(
            string(exception, FIELD_TYPE),
            message.isJsonNull() ? null : string(exception, FIELD_MESSAGE),
            string(exception, FIELD_STACK_TRACE),
            truncated.getAsBoolean()
        );
    }

    private static void requireType(
        @NotNull MessagingRequestReplyMessage.Type outer,
        @NotNull MessagingRpcMessage.Type inner
    ) {
        // A request frame carries only an RPC request, a response frame carries any RPC type
        // except a request, and every other frame type is rejected. For example, a response frame
        // with an RPC error passes, but a request frame with an RPC error throws.
        boolean valid = outer == MessagingRequestReplyMessage.Type.REQUEST
            ? inner == MessagingRpcMessage.Type.REQUEST
            : outer == MessagingRequestReplyMessage.Type.RESPONSE && inner != MessagingRpcMessage.Type.REQUEST;
        if (!valid) {
            throw new IllegalArgumentException("RPC message type does not match its request/reply frame");
        }
    }

    @NotNull
    private static String string(@NotNull JsonObject envelope, @NotNull String field) {
        JsonElement value = envelope.get(field);
        // Only JSON string primitives are accepted, so numbers and booleans are refused even
        // though getAsString could convert them. The thrown IllegalArgumentException is what
        // decode catches.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid RPC field");
        }
        return value.getAsString();
    }
}
