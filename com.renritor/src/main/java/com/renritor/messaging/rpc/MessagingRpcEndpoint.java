/*
 * Exposes Java interfaces as remote procedures over a request-reply endpoint that is opened once
 * per topic. register binds one implementation to a topic, so incoming requests are decoded,
 * invoked reflectively and answered. proxy returns a dynamic proxy whose calls are encoded, sent,
 * and whose replies are checked and decoded. Both paths share one lazily opened Topic per name,
 * kept in a map guarded by a single lock, so one underlying endpoint both sends calls and serves a
 * registration. The first caller for a name opens the endpoint while later callers wait on that
 * topic's future. close fails pending waits, drops registrations and closes opened endpoints,
 * while topics still opening are closed by whoever is opening them.
 */
package com.renritor.messaging.rpc;

import com.renritor.messaging.requestreply.MessagingRequestReplyEndpoint;
import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.requestreply.MessagingRequestReplyOptions;
import com.renritor.messaging.requestreply.MessagingSubscription;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Public facade whose every method delegates to the shared State, which holds all mutable state
 * and the lock.
 */
public final class MessagingRpcEndpoint implements AutoCloseable {

    private final State<?> state;

    private MessagingRpcEndpoint(State<?> state) {
        this.state = state;
    }

    /**
     * Opens without a default codec, so the register and proxy overloads that take no codec throw
     * IllegalStateException on this endpoint.
     */
    public static <P> MessagingRpcEndpoint open(MessagingRpcTransport<P> transport) {
        return open(transport, MessagingRequestReplyOptions.DEFAULT);
    }

    public static <P> MessagingRpcEndpoint open(MessagingRpcTransport<P> transport, MessagingRpcCodec<P> defaultCodec) {
        return open(transport, defaultCodec, MessagingRequestReplyOptions.DEFAULT);
    }

    /**
     * Passes null as the default codec, so State.defaultCodec() throws for any codec-less call.
     */
    public static <P> MessagingRpcEndpoint open(
            MessagingRpcTransport<P> transport,
            MessagingRequestReplyOptions options) {
        return new MessagingRpcEndpoint(new State<>(transport, null, options));
    }

    /**
     * Unlike the options-only overload, this rejects a null default codec up front, so the
     * codec-less register and proxy overloads work.
     */
    public static <P> MessagingRpcEndpoint open(
            MessagingRpcTransport<P> transport,
            MessagingRpcCodec<P> defaultCodec,
            MessagingRequestReplyOptions options) {
        return new MessagingRpcEndpoint(new State<>(transport, Objects.requireNonNull(defaultCodec), options));
    }

    /**
     * Throws IllegalStateException before any other validation if the endpoint has no default
     * codec.
     */
    public <T> MessagingSubscription register(String topic, Class<T> type, T implementation) {
        return register(topic, type, implementation, state.defaultCodec());
    }

    /**
     * Opens the topic's endpoint if needed and may block until it is ready. A topic holds at most
     * one registration, so a second register on the same topic fails until the first subscription
     * is closed.
     */
    public <T> MessagingSubscription register(
            String topic,
            Class<T> type,
            T implementation,
            MessagingRpcCodec<?> codec) {
        return state.register(topic, type, implementation, codec);
    }

    public <T> T proxy(String topic, Class<T> type) {
        return proxy(topic, type, state.defaultCodec());
    }

    public <T> T proxy(String topic, Class<T> type, Duration timeout) {
        return proxy(topic, type, state.defaultCodec(), timeout);
    }

    /**
     * Uses the timeout from the endpoint options, the same one that bounds how long topic opening
     * waits.
     */
    public <T> T proxy(String topic, Class<T> type, MessagingRpcCodec<?> codec) {
        return proxy(topic, type, codec, state.options.timeout());
    }

    /**
     * Validates and opens the topic now, so transport failures surface here rather than at the
     * first call. The timeout applies to each call made through the proxy.
     */
    public <T> T proxy(String topic, Class<T> type, MessagingRpcCodec<?> codec, Duration timeout) {
        return state.proxy(topic, type, codec, timeout);
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /**
     * True only once close has run and every topic, including any that were still opening, has
     * left the map.
     */
    public boolean isCloseComplete() {
        return state.isCloseComplete();
    }

    /**
     * Idempotent: a second call returns at once, even while the first is still closing topics.
     */
    @Override
    public void close() {
        state.close();
    }

    /**
     * P is the transport's payload type. Codecs passed in with a wildcard are cast to it in
     * bindingCodec.
     */
    private static final class State<P> {

        /**
         * Guards topics, closed, closeComplete and the mutable Topic fields. Transport, endpoint
         * and codec calls are made outside it.
         */
        private final Object lock = new Object();
        private final MessagingRpcTransport<P> transport;
        private final MessagingRpcCodec<P> defaultCodec;
        private final MessagingRequestReplyOptions options;
        /**
         * Holds one Topic per name while it is opening or open. Entries leave only through finish,
         * so a topic that failed or was closed is recreated by the next caller.
         */
        private final Map<String, Topic> topics = new HashMap<>();
        /**
         * Set once by close and never reset. closeComplete becomes true once closed is set and the
         * map is empty.
         */
        private boolean closed;
        private boolean closeComplete;

        private State(
                MessagingRpcTransport<P> transport,
                MessagingRpcCodec<P> defaultCodec,
                MessagingRequestReplyOptions options) {
            this.transport = Objects.requireNonNull(transport);
            this.defaultCodec = defaultCodec;
            this.options = Objects.requireNonNull(options);
        }

        private MessagingRpcCodec<P> defaultCodec() {
            if (defaultCodec == null) {
                throw new IllegalStateException("RPC endpoint has no default codec");
            }
            return defaultCodec;
        }

        /**
         * Argument checks and topic opening happen before the lock. The open check and the
         * single-registration check then run together under it, so two concurrent registers for
         * one topic cannot both succeed.
         */
        private <T> MessagingSubscription register(
                String topic,
                Class<T> type,
                T implementation,
                MessagingRpcCodec<?> codec) {
            requireTopic(topic);
            MessagingRpcCodec<P> bindingCodec = bindingCodec(codec);
            MessagingRpcContract<T> contract = MessagingRpcContract.create(type);
            // requireNonNull runs before isInstance, so a null implementation fails with
            // NullPointerException rather than the contract message.
            if (!type.isInstance(Objects.requireNonNull(implementation))) {
                throw new IllegalArgumentException("RPC implementation does not implement its contract");
            }
            contract.requireAccessible(implementation);
            Topic selected = topic(topic);
            ServiceRegistration registration;
            synchronized (this.lock) {
                // Rechecked here because close may have run while topic() was waiting.
                requireOpen();
                if (selected.registration != null) {
                    throw new IllegalStateException("RPC topic already has a registered service");
                }
                registration = new ServiceRegistration(selected, contract, implementation, bindingCodec);
                selected.registration = registration;
            }
            return registration;
        }

        /**
         * The handler captures the resolved Topic, contract, codec and timeout, so every call
         * through the proxy reuses the same endpoint. After the endpoint closes, calls fail at
         * invoke's open check.
         */
        private <T> T proxy(String topic, Class<T> type, MessagingRpcCodec<?> codec, Duration timeout) {
            requireTopic(topic);
            requireTimeout(timeout);
            MessagingRpcCodec<P> bindingCodec = bindingCodec(codec);
            MessagingRpcContract<T> contract = MessagingRpcContract.create(type);
            Topic selected = topic(topic);
            synchronized (lock) {
                requireOpen();
            }
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                    (instance, method, arguments) -> {
                        // equals, hashCode and toString are answered locally by identity and never
                        // sent. Any other Object method the contract reports fails.
                        if (MessagingRpcContract.isObjectMethod(method)) {
                            return switch (method.getName()) {
                                case "equals" -> instance == Objects.requireNonNull(arguments)[0];
                                case "hashCode" -> System.identityHashCode(instance);
                                case "toString" -> "RPC proxy[" + topic + ", " + type.getName() + "]";
                                default -> throw new IllegalStateException("Unsupported proxy object method");
                            };
                        }
                        // Looks up the operation by the same id the request carries, so only
                        // methods the contract knows can be sent.
                        Method operation = contract.operation(MessagingRpcContract.operationId(method));
                        if (operation == null) {
                            throw new IllegalArgumentException(
                                    "Unsupported RPC operation: " + method.toGenericString());
                        }
                        // The proxy machinery passes null for a no-argument method, so it is
                        // replaced with an empty array that invoke can size and index.
                        return invoke(selected, operation, arguments == null ? new Object[0] : arguments, bindingCodec,
                                timeout);
                    });
            return type.cast(proxy);
        }

        /**
         * Client side of a call. It encodes each argument by its generic parameter type, sends
         * through the topic's request-reply endpoint, then checks the reply's type and decodes the
         * payload by the generic return type. Each failure is reported as a MessagingRpcException
         * with its own reason.
         */
        private Object invoke(Topic topic, Method operation, Object[] arguments, MessagingRpcCodec<P> codec,
                Duration timeout) {
            synchronized (lock) {
                requireOpen();
            }
            // Fails fast on a pending interrupt, without clearing the flag, before any encoding or
            // sending.
            if (Thread.currentThread().isInterrupted()) {
                throw new MessagingRpcException(MessagingRpcException.Reason.INTERRUPTED);
            }
            MessagingRpcMessage<P> request;
            try {
                Type[] types = operation.getGenericParameterTypes();
                List<P> encoded = new ArrayList<>(arguments.length);
                for (int index = 0; index < arguments.length; index++) {
                    encoded.add(codec.encode(arguments[index], types[index]));
                }
                request = MessagingRpcMessage.request(MessagingRpcContract.operationId(operation), encoded);
            } catch (Exception exception) {
                throw codecFailure(exception);
            }

            MessagingRpcMessage<P> response;
            try {
                response = Objects.requireNonNull(topic.requests).request(request, timeout);
            } catch (MessagingRequestReplyException exception) {
                throw new MessagingRpcException(exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new MessagingRpcException(MessagingRpcException.Reason.INTERRUPTED, exception);
            }
            // A reply that is itself a request cannot be an answer, so it is rejected like a
            // missing reply.
            if (response == null || response.type() == MessagingRpcMessage.Type.REQUEST) {
                throw new MessagingRpcException(MessagingRpcException.Reason.INVALID_RESPONSE);
            }
            if (response.type() == MessagingRpcMessage.Type.ERROR) {
                // The server's error code and captured exception details become a REMOTE_ERROR
                // exception on this side.
                throw new MessagingRpcException(Objects.requireNonNull(response.error()), response.exception());
            }
            // dispatch answers void operations with a null payload, so any payload here means a
            // mismatched reply.
            if (operation.getReturnType() == void.class) {
                if (response.payload() != null) {
                    throw new MessagingRpcException(MessagingRpcException.Reason.INVALID_RESPONSE);
                }
                return null;
            }
            Object result;
            try {
                result = codec.decode(response.payload(), operation.getGenericReturnType());
            } catch (Exception exception) {
                throw codecFailure(exception);
            }
            // A decoded value that the contract refuses for the declared return class becomes
            // INVALID_RESPONSE instead of reaching the proxy's caller.
            if (!MessagingRpcContract.accepts(operation.getReturnType(), result)) {
                throw new MessagingRpcException(MessagingRpcException.Reason.INVALID_RESPONSE);
            }
            return result;
        }

        /**
         * Server side, run by the request-reply endpoint for each incoming message on the topic.
         * Problems with the request, the codec or the handler are returned as failure messages
         * carrying an Error code rather than thrown. The client's invoke turns such a message into
         * a REMOTE_ERROR exception.
         */
        private MessagingRpcMessage<P> dispatch(Topic topic, MessagingRpcMessage<P> request) {
            if (request.type() != MessagingRpcMessage.Type.REQUEST) {
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.INVALID_REQUEST);
            }
            ServiceRegistration registration;
            // Reads the registration under the lock and invokes outside it, so a registration
            // closed in the meantime can still serve this one request.
            synchronized (lock) {
                // After close, the topic answers as if nothing were registered.
                if (this.closed) {
                    return MessagingRpcMessage.failure(MessagingRpcMessage.Error.UNKNOWN_SERVICE);
                }
                registration = topic.registration;
            }
            if (registration == null) {
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.UNKNOWN_SERVICE);
            }
            Method operation = registration.contract.operation(Objects.requireNonNull(request.operation()));
            if (operation == null) {
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.UNKNOWN_OPERATION);
            }
            // Checked before decoding so that a short or long argument list cannot index past
            // either array.
            if (request.arguments().size() != operation.getParameterCount()) {
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.INVALID_REQUEST);
            }

            Object[] arguments = new Object[operation.getParameterCount()];
            Type[] types = operation.getGenericParameterTypes();
            Class<?>[] parameterTypes = operation.getParameterTypes();
            try {
                for (int index = 0; index < arguments.length; index++) {
                    Object argument = registration.codec.decode(request.arguments().get(index), types[index]);
                    // Rejecting a refused argument here reports INVALID_REQUEST, rather than a
                    // HANDLER_FAILED from Method.invoke.
                    if (!MessagingRpcContract.accepts(parameterTypes[index], argument)) {
                        return MessagingRpcMessage.failure(MessagingRpcMessage.Error.INVALID_REQUEST);
                    }
                    arguments[index] = argument;
                }
            } catch (Exception exception) {
                // A codec interrupted while decoding leaves the interrupt flag set on the
                // endpoint's thread.
                restoreInterruption(exception);
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.CODEC_FAILED,
                        MessagingRpcExceptionDetails.capture(exception));
            }

            Object result;
            try {
                result = operation.invoke(registration.implementation, arguments);
            } catch (InvocationTargetException exception) {
                restoreInterruption(exception.getCause());
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.HANDLER_FAILED,
                        MessagingRpcExceptionDetails
                                .capture(Objects.requireNonNullElse(exception.getCause(), exception)));
            } catch (ReflectiveOperationException | RuntimeException exception) {
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.HANDLER_FAILED,
                        MessagingRpcExceptionDetails.capture(exception));
            }
            // Void operations reply with a null payload, matching the client's check in invoke.
            if (operation.getReturnType() == void.class) {
                return MessagingRpcMessage.response(null);
            }
            try {
                return MessagingRpcMessage.response(registration.codec.encode(result, operation.getGenericReturnType()));
            } catch (Exception exception) {
                restoreInterruption(exception);
                return MessagingRpcMessage.failure(MessagingRpcMessage.Error.CODEC_FAILED,
                        MessagingRpcExceptionDetails.capture(exception));
            }
        }

        /**
         * The cast is unchecked: the codec's payload type is taken to match the transport's P, and
         * only null is rejected.
         */
        @SuppressWarnings("unchecked")
        private MessagingRpcCodec<P> bindingCodec(MessagingRpcCodec<?> codec) {
            return (MessagingRpcCodec<P>) Objects.requireNonNull(codec);
        }

        /**
         * Example: a 257-character or all-whitespace topic fails, while a 256-character one
         * passes.
         */
        private static void requireTopic(String topic) {
            Objects.requireNonNull(topic);
            if (topic.isBlank() || topic.length() > 256) {
                throw new IllegalArgumentException("Expected a nonblank RPC topic of at most 256 characters");
            }
        }

        /**
         * toNanos throws ArithmeticException beyond about 292 years, which is reported as too
         * large. Zero or negative durations, such as Duration.ZERO at 0 nanos, fall through to the
         * positive-timeout error.
         */
        private static void requireTimeout(Duration timeout) {
            Objects.requireNonNull(timeout);
            try {
                if (timeout.toNanos() > 0) {
                    return;
                }
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("RPC timeout is too large", exception);
            }
            throw new IllegalArgumentException("RPC timeout must be positive");
        }

        /**
         * Returns the opened Topic for a name, creating it under the lock if absent. The creating
         * caller opens it on its own thread outside the lock. Every caller then waits on the
         * topic's future for at most the options timeout, so while an open is slow, other waiters
         * fail with TIMEOUT as the opener carries on.
         */
        private Topic topic(String name) {
            boolean opening = false;
            Topic selected;
            synchronized (this.lock) {
                requireOpen();
                selected = topics.get(name);
                if (selected == null) {
                    selected = new Topic(name);
                    topics.put(name, selected);
                    opening = true;
                }
            }
            // Only the caller that created the topic opens it; others wait for the result
            if (opening) {
                open(selected);
            }
            try {
                // close fails this future with CLOSED, so waiters wake at once rather than sitting
                // out the timeout.
                Topic ready = selected.result.get(this.options.timeout().toNanos(), TimeUnit.NANOSECONDS);
                // Rechecked after waking because close may have run after the topic became ready.
                synchronized (this.lock) {
                    requireOpen();
                }
                return ready;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new MessagingRpcException(MessagingRpcException.Reason.INTERRUPTED, exception);
            } catch (TimeoutException exception) {
                throw new MessagingRpcException(MessagingRpcException.Reason.TIMEOUT, exception);
            } catch (ExecutionException exception) {
                // open fails the future with a MessagingRpcException (CLOSED when it comes from
                // close), an Error, or some other throwable. Other throwables become SEND_FAILED;
                // for example, transport.forTopic returning null gives a NullPointerException
                // reported that way.
                if (exception.getCause() instanceof MessagingRpcException failure) {
                    throw failure;
                }
                if (exception.getCause() instanceof Error error) {
                    throw error;
                }
                throw new MessagingRpcException(MessagingRpcException.Reason.SEND_FAILED, exception.getCause());
            }
        }

        /**
         * Creates the request-reply endpoint for a new topic and installs dispatch before
         * publishing it. On success it clears opening and completes the future under the lock. On
         * failure it closes any half-opened endpoint, removes the topic and fails the future. If
         * close ran meanwhile, it closes the endpoint itself, since close skips topics still
         * opening.
         */
        private void open(Topic topic) {
            MessagingRequestReplyEndpoint<MessagingRpcMessage<P>> requests = null;
            synchronized (this.lock) {
                // close already failed this topic's future, so the topic only needs removing.
                if (this.closed) {
                    finish(topic);
                    return;
                }
            }
            try {
                requests = MessagingRequestReplyEndpoint
                        .open(Objects.requireNonNull(this.transport.forTopic(topic.name)), this.options);
                // The handler is installed before the topic is published, so requests arriving
                // this early find no registration and get UNKNOWN_SERVICE.
                requests.handle(request -> dispatch(topic, request));
                synchronized (this.lock) {
                    topic.requests = requests;
                    topic.opening = false;
                    if (!this.closed) {
                        // Completing under the lock orders this with close. Either close later
                        // sees opening false and closes the endpoint itself, or this path sees
                        // closed and closes it below.
                        topic.result.complete(topic);
                        return;
                    }
                }
            } catch (Throwable exception) {
                if (requests != null) {
                    try {
                        requests.close();
                    } catch (RuntimeException | Error closeFailure) {
                        // addSuppressed rejects self-suppression, hence the identity check.
                        if (closeFailure != exception) {
                            exception.addSuppressed(closeFailure);
                        }
                    }
                }
                synchronized (this.lock) {
                    finish(topic);
                    // Has no effect if close already failed the future with CLOSED; otherwise
                    // waiters receive the mapped failure.
                    topic.result.completeExceptionally(
                            exception instanceof MessagingRequestReplyException failure
                                    ? new MessagingRpcException(failure) : exception);
                }
                return;
            }
            // The endpoint was closed while this topic was opening
            try {
                close(topic);
            } catch (RuntimeException runtimeException) {
                // A failure while closing the late endpoint reaches the opening caller as CLOSED.
                throw new MessagingRpcException(MessagingRpcException.Reason.CLOSED, runtimeException);
            }
        }

        /**
         * The caller must hold the lock. The two-argument remove deletes only this Topic object,
         * leaving any newer Topic under the same name.
         */
        private void finish(Topic topic) {
            this.topics.remove(topic.name, topic);
            this.closeComplete = this.closed && this.topics.isEmpty();
        }

        /**
         * Shared by invoke's encode and decode steps.
         */
        private static MessagingRpcException codecFailure(Exception cause) {
            restoreInterruption(cause);
            MessagingRpcException.Reason reason = cause instanceof InterruptedException
                    ? MessagingRpcException.Reason.INTERRUPTED : MessagingRpcException.Reason.CODEC_FAILED;
            return new MessagingRpcException(reason, cause);
        }

        private static void restoreInterruption(Throwable failure) {
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * The caller must hold the lock.
         */
        private void requireOpen() {
            if (this.closed) {
                throw new MessagingRpcException(MessagingRpcException.Reason.CLOSED);
            }
        }

        private boolean isClosed() {
            synchronized (this.lock) {
                return this.closed;
            }
        }

        private boolean isCloseComplete() {
            synchronized (this.lock) {
                return this.closeComplete;
            }
        }

        /**
         * Under the lock, marks the endpoint closed, drops every registration and fails every
         * pending topic future with CLOSED, so new calls and waits stop at once. Only topics that
         * finished opening are closed here, outside the lock. Each close is attempted, and the
         * first failure is rethrown with later ones suppressed.
         */
        private void close() {
            List<Topic> stopped;
            synchronized (this.lock) {
                if (this.closed) {
                    return;
                }
                this.closed = true;
                stopped = this.topics.values().stream().filter(topic -> !topic.opening).toList();
                this.topics.values().forEach(topic -> {
                    topic.registration = null;
                    topic.result.completeExceptionally(new MessagingRpcException(MessagingRpcException.Reason.CLOSED));
                });
                // Stays false while any topic remains. Each finish re-evaluates it, so removing
                // the last topic sets it.
                this.closeComplete = this.topics.isEmpty();
            }

            Throwable failure = null;
            for (Topic topic : stopped) {
                try {
                    close(topic);
                } catch (RuntimeException | Error exception) {
                    if (failure == null) {
                        failure = exception;
                    } else if (failure != exception) {
                        failure.addSuppressed(exception);
                    }
                }
            }
            if (failure instanceof RuntimeException exception) {
                throw exception;
            }
            if (failure instanceof Error error) {
                throw error;
            }
        }

        /**
         * The closing flag makes a topic's endpoint close at most once, whether reached from close
         * or from open. The topic is removed even if closing the endpoint throws.
         */
        private void close(Topic topic) {
            synchronized (lock) {
                if (topic.closing) {
                    return;
                }
                topic.closing = true;
            }
            try {
                // Both callers reach this only after open has set requests.
                Objects.requireNonNull(topic.requests).close();
            } finally {
                synchronized (lock) {
                    finish(topic);
                }
            }
        }

        /**
         * result completes with this Topic once open succeeds, or fails with the open error or
         * CLOSED. requests, registration, opening and closing change only under the lock.
         */
        private final class Topic {
            private final String name;
            private final CompletableFuture<Topic> result = new CompletableFuture<>();
            private MessagingRequestReplyEndpoint<MessagingRpcMessage<P>> requests;
            private ServiceRegistration registration;
            private boolean opening = true;
            private boolean closing;

            private Topic(String name) {
                this.name = name;
            }
        }

        /**
         * Binds one implementation and codec to a topic. dispatch reads the contract,
         * implementation and codec from it.
         */
        private final class ServiceRegistration implements MessagingSubscription {

            private final Topic topic;
            private final MessagingRpcContract<?> contract;
            private final Object implementation;
            private final MessagingRpcCodec<P> codec;

            private ServiceRegistration(Topic topic, MessagingRpcContract<?> contract, Object implementation,
                    MessagingRpcCodec<P> codec) {
                this.topic = topic;
                this.contract = contract;
                this.implementation = implementation;
                this.codec = codec;
            }

            @Override
            public void close() {
                synchronized (State.this.lock) {
                    // The identity check stops a stale registration from clearing one made after
                    // it, and closing twice is harmless.
                    if (this.topic.registration == this) {
                        this.topic.registration = null;
                    }
                }
            }
        }
    }
}
