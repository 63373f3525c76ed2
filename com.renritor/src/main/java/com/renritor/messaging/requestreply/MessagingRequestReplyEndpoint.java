/*
 * Serves as both client and server over one transport subscription, keyed by a random endpoint id.
 * request() records a Pending entry under a fresh request id, sends the message and waits on its
 * future until the deadline. receive() completes that future when a matching reply arrives, and
 * fail() completes it on a send error or timeout. Inbound requests go through accept(), which
 * records them in the incoming map and hands them to transport.executeRequest. Each Incoming runs
 * the handler and sends back a reply. The lock guards both maps, the handler, closed and
 * generation; disconnect and close fail outstanding calls and cancel running handlers.
 */
package com.renritor.messaging.requestreply;

import com.renritor.messaging.requestreply.MessagingRequestReplyException.Reason;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dual-role request/reply endpoint. It initiates requests and concurrently serves one inbound
 * handler without assuming that one side is the server.
 */
public final class MessagingRequestReplyEndpoint<P> implements AutoCloseable {
    private static final Logger log = Logger.getLogger(MessagingRequestReplyEndpoint.class.getName());
    /**
     * Inbound requests are keyed by sender id plus request id, so two peers that use the same
     * request id do not collide.
     */
    private record RequestKey(UUID replyTo, UUID requestId) {}

    /**
     * Guards pending, incoming, handler, closed and generation; transport sends and handler
     * execution happen outside it.
     */
    private final Object lock = new Object();
    /**
     * Sent as replyTo on outbound requests and used as the subscription id; replies carrying any
     * other replyTo are dropped.
     */
    private final UUID endpointId = UUID.randomUUID();
    private final MessagingRequestReplyTransport<P> transport;
    private final MessagingRequestReplyOptions options;
    private final LongSupplier nanoTime;
    /**
     * Outstanding outbound calls by request id, capped at maxPendingRequests.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Inbound requests accepted and not yet answered or finished, capped at maxConcurrentHandlers;
     * the key also suppresses duplicates while present.
     */
    private final Map<RequestKey, Incoming> incoming = new HashMap<>();
    private final MessagingSubscription subscription;
    /**
     * Null means inbound requests are answered with NO_HANDLER.
     */
    private HandlerRegistration handler;
    private boolean closed;
    /**
     * Incremented on every disconnect; a handler that finishes under a different generation sends
     * no reply.
     */
    private long generation;

    /** Opens an endpoint and immediately registers it with the supplied transport. */
    MessagingRequestReplyEndpoint(
            MessagingRequestReplyTransport<P> transport,
            MessagingRequestReplyOptions options,
            LongSupplier nanoTime) throws MessagingRequestReplyException {
        this.transport = Objects.requireNonNull(transport);
        this.options = Objects.requireNonNull(options);
        this.nanoTime = Objects.requireNonNull(nanoTime);
        // Every field the listener touches is assigned before subscribe is called, so a message
        // delivered during subscribe finds a usable endpoint; a null subscription from the
        // transport raises NullPointerException.
        subscription = Objects.requireNonNull(transport.subscribe(endpointId, new MessagingRequestReplyTransport.Listener<>() {
            @Override
            public void onMessage(MessagingRequestReplyMessage<P> message) {
                receive(message);
            }

            @Override
            public void onDisconnect() {
                disconnect();
            }
        }));
    }

    public static <P> MessagingRequestReplyEndpoint<P> open(
            MessagingRequestReplyTransport<P> transport) throws MessagingRequestReplyException {
        return open(transport, MessagingRequestReplyOptions.DEFAULT);
    }

    public static <P> MessagingRequestReplyEndpoint<P> open(
            MessagingRequestReplyTransport<P> transport,
            MessagingRequestReplyOptions options) throws MessagingRequestReplyException {
        // Deadlines use System::nanoTime here; the package-private constructor accepts any clock.
        return new MessagingRequestReplyEndpoint<>(transport, options, System::nanoTime);
    }

    /** Sends one request using the endpoint's default bounded deadline. */
    public P request(P request) throws MessagingRequestReplyException, InterruptedException {
        return request(request, options.timeout());
    }

    /** Sends one request and returns the peer's payload before the deadline. */
    public P request(P request, Duration timeout)
            throws MessagingRequestReplyException, InterruptedException {
        Objects.requireNonNull(request);
        // Converts to nanoseconds and rejects zero, negative and overflowing durations before
        // anything is registered.
        long nanos = MessagingRequestReplyOptions.requireTimeout(timeout);
        // Clears the interrupt flag and aborts before any entry or message exists.
        if (Thread.interrupted())
            throw new InterruptedException();
        // The deadline starts before the lock, so time spent waiting for the lock counts against
        // the timeout.
        long started = nanoTime.getAsLong();
        UUID requestId = UUID.randomUUID();
        Pending call = new Pending(started, nanos);
        synchronized (lock) {
            if (closed)
                throw new MessagingRequestReplyException(Reason.CLOSED);
            // The capacity check and the insert share one lock hold, so with the default of 256
            // the 257th concurrent call fails OVERLOADED without sending.
            if (pending.size() >= options.maxPendingRequests())
                throw new MessagingRequestReplyException(Reason.OVERLOADED);
            pending.put(requestId, call);
        }
        try {
            // If the deadline already passed, for example during a slow lock acquisition, the call
            // fails TIMEOUT without sending.
            if (call.remaining() <= 0)
                fail(requestId, call, new MessagingRequestReplyException(Reason.TIMEOUT));
            else
                sendRequest(requestId, request, call);
            try {
                // Math.max turns a negative remainder into an immediate check. With a 30 s timeout
                // and a 2 s send, this waits up to 28 s.
                return call.result.get(Math.max(0, call.remaining()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException expired) {
                // fail completes the future only if the entry is still pending; otherwise a reply
                // or disconnect has already completed it, so get() below returns without blocking.
                fail(requestId, call, new MessagingRequestReplyException(Reason.TIMEOUT));
                return call.result.get();
            }
        } catch (ExecutionException completed) {
            // Failures this class puts on the future are rethrown unchanged; anything else is
            // wrapped as SEND_FAILED.
            if (completed.getCause() instanceof MessagingRequestReplyException failure)
                throw failure;
            throw new MessagingRequestReplyException(Reason.SEND_FAILED, completed.getCause());
        } finally {
            synchronized (lock) {
                // Removes only this call's entry; usually it is already gone, but an
                // InterruptedException from get leaves it in place.
                pending.remove(requestId, call);
            }
        }
    }

    /** Registers the only inbound request handler. */
    public MessagingSubscription handle(MessagingRequestHandler<P> requestHandler) {
        Objects.requireNonNull(requestHandler);
        synchronized (lock) {
            // Only one handler at a time; closing the returned registration frees the slot for
            // another.
            if (closed || handler != null)
                throw new IllegalStateException("Request/reply handler registration is unavailable");
            handler = new HandlerRegistration(requestHandler);
            return handler;
        }
    }

    private void sendRequest(UUID requestId, P payload, Pending call) {
        synchronized (lock) {
            // Skips the send if disconnect or close already failed this call between registration
            // and here.
            if (pending.get(requestId) != call)
                return;
        }
        try {
            // Failures arrive either as an exceptionally completed stage or as a synchronous
            // RuntimeException; both go to fail, which ignores calls already completed.
            transport.send(MessagingRequestReplyMessage.request(requestId, endpointId, payload))
                .whenComplete((ignored, error) -> {
                    if (error != null)
                        fail(requestId, call, sendFailure(error));
                });
        } catch (RuntimeException transportFailure) {
            fail(requestId, call, sendFailure(transportFailure));
        }
    }

    /**
     * Unwraps CompletionException and ExecutionException layers, so a transport failure with
     * reason DISCONNECTED stays DISCONNECTED instead of becoming SEND_FAILED.
     */
    private static MessagingRequestReplyException sendFailure(Throwable error) {
        Throwable cause = error;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
            && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof MessagingRequestReplyException failure) {
            return failure;
        }
        return new MessagingRequestReplyException(Reason.SEND_FAILED, error);
    }

    private void fail(UUID requestId, Pending expected, MessagingRequestReplyException failure) {
        synchronized (lock) {
            // Only the path that removes the entry completes the future, so a reply, timeout, send
            // failure or disconnect settles a call exactly once.
            if (pending.remove(requestId, expected))
                expected.result.completeExceptionally(failure);
        }
    }

    private void receive(MessagingRequestReplyMessage<P> message) {
        // Anything that is not a REQUEST is treated as a reply to one of this endpoint's calls.
        if (message.type() == MessagingRequestReplyMessage.Type.REQUEST) {
            accept(message);
            return;
        }
        synchronized (lock) {
            // Replies addressed to another endpoint, arriving after close, or naming an unknown or
            // finished request id are dropped silently.
            if (closed || !endpointId.equals(message.replyTo()))
                return;
            Pending call = pending.remove(message.requestId());
            if (call == null)
                return;
            // A reply that arrives after the deadline but before request() wakes is still reported
            // as TIMEOUT.
            if (call.remaining() <= 0)
                call.result.completeExceptionally(new MessagingRequestReplyException(Reason.TIMEOUT));
            else if (message.type() == MessagingRequestReplyMessage.Type.RESPONSE)
                call.result.complete(message.payload());
            else
                call.result.completeExceptionally(
                    new MessagingRequestReplyException(Objects.requireNonNull(message.error())));
        }
    }

    private void accept(MessagingRequestReplyMessage<P> message) {
        Incoming accepted = null;
        // Stays OVERLOADED when a handler exists but capacity is full or the executor rejects the
        // task.
        MessagingRequestReplyMessage.Error rejection = MessagingRequestReplyMessage.Error.OVERLOADED;
        synchronized (lock) {
            if (closed)
                return;
            RequestKey key = new RequestKey(message.replyTo(), message.requestId());
            // A duplicate of an in-flight request is ignored without a reply; once the first is
            // removed, the same key is accepted again.
            if (incoming.containsKey(key))
                return;
            if (handler == null)
                rejection = MessagingRequestReplyMessage.Error.NO_HANDLER;
            else if (incoming.size() < options.maxConcurrentHandlers()) {
                // The handler and generation are captured here, so closing the registration later
                // does not stop an accepted request.
                accepted = new Incoming(key, message, handler.requestHandler, generation);
                incoming.put(key, accepted);
            }
        }
        if (accepted != null) {
            try {
                // The default executeRequest runs the handler inline on the delivering thread;
                // run() removes the entry when it ends.
                transport.executeRequest(accepted);
                return;
            } catch (RejectedExecutionException saturated) {
                // Cancelling first keeps the task from ever running if the executor retained it
                // before rejecting.
                accepted.task.cancel(false);
                synchronized (lock) {
                    incoming.remove(accepted.key, accepted);
                }
            }
        }
        // Reached when there is no handler, capacity is full or execution was rejected; closed
        // endpoints and duplicates returned earlier without replying.
        sendReply(message.failure(rejection));
    }

    /**
     * Best effort: a failed reply is only logged at FINE, never retried or reported to the
     * handler.
     */
    private void sendReply(MessagingRequestReplyMessage<P> message) {
        try {
            transport.send(message).whenComplete((ignored, error) -> {
                if (error != null) {
                    log.log(Level.FINE, "Reply could not be sent");
                }
            });
        } catch (RuntimeException transportFailure) {
            log.log(Level.FINE, "Reply could not be sent");
        }
    }

    /**
     * Unlike close, this leaves the endpoint open and the handler registered, so later traffic is
     * still served.
     */
    private void disconnect() {
        List<Incoming> stopped;
        synchronized (lock) {
            generation++;
            failPending(Reason.DISCONNECTED);
            stopped = List.copyOf(incoming.values());
        }
        // Interrupts running handlers outside the lock; a handler that ignores the interrupt still
        // finishes, but the generation check drops its reply.
        stopped.forEach(request -> request.task.cancel(true));
    }

    /**
     * Callers hold the lock; clearing the map leaves later fail and receive calls with nothing to
     * complete.
     */
    private void failPending(Reason reason) {
        pending.values()
            .forEach(call -> call.result.completeExceptionally(new MessagingRequestReplyException(reason)));
        pending.clear();
    }

    @Override
    public void close() {
        List<Incoming> stopped;
        synchronized (lock) {
            if (closed)
                return;
            closed = true;
            handler = null;
            failPending(Reason.CLOSED);
            stopped = List.copyOf(incoming.values());
        }
        stopped.forEach(request -> request.task.cancel(true));
        // Closed last, so messages delivered while shutting down hit the closed checks and are
        // dropped.
        subscription.close();
    }

    private final class Pending {
        private final long started;
        private final long nanos;
        private final CompletableFuture<P> result = new CompletableFuture<>();

        private Pending(long started, long nanos) {
            this.started = started;
            this.nanos = nanos;
        }

        private long remaining() {
            // Subtracting timestamps tolerates nanoTime wraparound. With started 1000, nanos 500
            // and now 1300, 200 ns remain.
            return nanos - (nanoTime.getAsLong() - started);
        }
    }

    private final class HandlerRegistration implements MessagingSubscription {
        private final MessagingRequestHandler<P> requestHandler;

        private HandlerRegistration(MessagingRequestHandler<P> requestHandler) {
            this.requestHandler = requestHandler;
        }

        @Override
        public void close() {
            synchronized (lock) {
                // The identity check keeps a stale registration from clearing a handler registered
                // after it; a second close does nothing.
                if (handler == this) {
                    handler = null;
                }
            }
        }
    }

    private final class Incoming implements Runnable {
        private final RequestKey key;
        private final MessagingRequestReplyMessage<P> message;
        private final MessagingRequestHandler<P> requestHandler;
        private final long acceptedGeneration;
        private final FutureTask<Void> task;

        private Incoming(
                RequestKey key,
                MessagingRequestReplyMessage<P> message,
                MessagingRequestHandler<P> requestHandler,
                long acceptedGeneration) {
            this.key = key;
            this.message = message;
            this.requestHandler = requestHandler;
            this.acceptedGeneration = acceptedGeneration;
            // A FutureTask wrapper lets disconnect and close cancel or interrupt the handler.
            task = new FutureTask<>(() -> {
                process();
                return null;
            });
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                synchronized (lock) {
                    // Also covers a task cancelled before it started, which never reaches process.
                    incoming.remove(key, this);
                }
            }
        }

        private void process() {
            MessagingRequestReplyMessage<P> reply;
            try {
                // Any Exception from the handler becomes a HANDLER_FAILED reply; a null result is
                // sent as a RESPONSE with a null payload.
                reply = message.response(requestHandler.handle(Objects.requireNonNull(message.payload())));
            } catch (Exception failed) {
                if (failed instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                reply = message.failure(MessagingRequestReplyMessage.Error.HANDLER_FAILED);
            }
            synchronized (lock) {
                // After close, or after a disconnect since acceptance, the reply is discarded and
                // run's finally removes the entry.
                if (closed || acceptedGeneration != generation) {
                    return;
                }
                // Removing before the send frees the capacity slot and the duplicate key as soon
                // as the answer exists.
                incoming.remove(key, this);
            }
            sendReply(reply);
        }
    }
}
