/*
 * Carries generic request/reply messages over DAM publish/subscribe as JSON envelopes, sending
 * requests to the shared topic and every other type to a reply topic named after the requesting
 * endpoint. A single subscribe call builds a Registration, which subscribes to both topics and,
 * when built from a channel, watches the channel's status. Sends are capped by a semaphore, and
 * inbound envelopes that fail strict decoding are dropped. With a channel, inbound frames and
 * disconnect markers pass through a bounded queue drained by one thread at a time; without one,
 * frames go straight to the listener. One lock guards the claim flag, the registration and all of
 * its mutable state.
 */
package com.renritor.datadam.dam.remote.api.requestreply;

import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamChannel;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamChannelStatus;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamMessageListener;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamSubscription;
import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.requestreply.MessagingRequestReplyMessage;
import com.renritor.messaging.requestreply.MessagingRequestReplyTransport;
import com.renritor.messaging.requestreply.MessagingSubscription;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Semaphore;

/**
 * Adapts the generic request/reply messaging API to one DAM topic.
 *
 * <p>One adapter supports one endpoint. Replies go to a per-endpoint topic
 * derived from a hash of the request topic. Inbound deliveries are queued in
 * order up to a fixed capacity.</p>
 */
public final class DDRemoteDamRequestReplyTransport
    implements MessagingRequestReplyTransport<JsonObject>, AutoCloseable {

    /** DAM message type of request/reply envelopes. */
    private static final String MESSAGE_TYPE = "datadam.requestreply.v1";

    /**
     * Envelope keys. decode expects an ERROR envelope to carry the error name and no data, a
     * REQUEST to carry a data object, and any other type a data object or JSON null, never an
     * error field.
     */
    private static final String FIELD_REQUEST_ID = "requestId";
    private static final String FIELD_REPLY_TO = "replyTo";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ERROR = "error";
    private static final String FIELD_DATA = "data";
    /**
     * Caps sends whose publishing stage has not completed yet; a send beyond it fails at once with
     * OVERLOADED rather than waiting.
     */
    private static final int MAX_PENDING_SENDS = 128;
    /**
     * Caps queued inbound deliveries per registration; enqueue decides how messages and disconnect
     * markers behave at this limit.
     */
    private static final int MAX_PENDING_DELIVERIES = 128;

    /** Sends a DAM message; the returned stage completes when publishing finishes. */
    @FunctionalInterface
    public interface Sender {
        CompletionStage<Void> send(DDRemoteDamMessage message);
    }

    /** Subscribes a listener to a DAM topic. */
    @FunctionalInterface
    public interface TopicSubscriber {
        DDRemoteDamSubscription subscribe(
            String topic,
            DDRemoteDamMessageListener listener
        ) throws DDRemoteDamException;
    }

    /**
     * Guards claimed, registration and every mutable field of Registration; listener callbacks and
     * subscription closes run outside it.
     */
    private final Object lock = new Object();
    /**
     * A permit is taken in send and returned when the publishing stage completes or when the send
     * throws synchronously.
     */
    private final Semaphore sendBudget = new Semaphore(MAX_PENDING_SENDS);
    private final String topic;
    private final String replyPrefix;
    private final Sender sender;
    private final TopicSubscriber subscriber;
    private final DDRemoteDamChannel channel;
    /**
     * Set once by the first subscribe and never cleared; send reports CLOSED both before it is set
     * and after it is closed.
     */
    private Registration registration;
    /**
     * One-shot flag set by the first subscribe and by close, so a closed adapter can never be
     * opened.
     */
    private boolean claimed;

    public DDRemoteDamRequestReplyTransport(
        String topic,
        Sender sender,
        TopicSubscriber subscriber
    ) {
        // Without a channel, connection state is not tracked and inbound frames reach the listener
        // on whatever thread calls the DAM listener.
        this(topic, sender, subscriber, null);
    }

    private DDRemoteDamRequestReplyTransport(
        String topic,
        Sender sender,
        TopicSubscriber subscriber,
        DDRemoteDamChannel channel
    ) {
        // A null topic fails here with NullPointerException from isBlank; the 256-character cap
        // applies only to the request topic, since reply topics use a fixed-length hash.
        if (topic.isBlank() || topic.length() > 256) {
            throw new IllegalArgumentException(
                "Expected a nonblank request/reply topic of at most 256 characters");
        }
        this.topic = topic;
        // Example: any topic yields "datadam.reply.v1." followed by 64 hex digits and a dot, 82
        // characters, so a reply topic is that plus the 36-character endpoint UUID, 118
        // characters.
        this.replyPrefix = replyPrefix(topic);
        this.sender = Objects.requireNonNull(sender);
        this.subscriber = Objects.requireNonNull(subscriber);
        this.channel = channel;
    }

    /** Creates a transport over a DAM channel that also follows the channel's connection state. */
    public static DDRemoteDamRequestReplyTransport forChannel(
        DDRemoteDamChannel channel,
        String topic
    ) {
        Objects.requireNonNull(channel);
        // The channel's own send and subscribe become the Sender and TopicSubscriber, so messages
        // and status come from the same channel.
        return new DDRemoteDamRequestReplyTransport(
            topic,
            channel::send,
            channel::subscribe,
            channel);
    }

    /**
     * Opens the single endpoint. The claim is taken under the lock before any subscription, so
     * repeated or concurrent calls fail with IllegalStateException, even after a failed open. With
     * a channel, the state observer is attached before the topic subscriptions, so a disconnect
     * during opening sets openingDisconnected and the final requireReady fails the open. The reply
     * topic is subscribed before the request topic. Any failure closes what was opened; DAM and
     * runtime failures are rethrown as SEND_FAILED.
     */
    @Override
    public MessagingSubscription subscribe(
        UUID endpointId,
        Listener<JsonObject> listener
    ) throws MessagingRequestReplyException {
        Registration opened;
        synchronized (lock) {
            if (claimed) {
                throw new IllegalStateException(
                    "A request/reply adapter supports only one endpoint and cannot be reopened");
            }
            claimed = true;
            opened = new Registration(Objects.requireNonNull(endpointId), Objects.requireNonNull(listener));
            registration = opened;
        }
        try {
            if (channel != null) {
                // Seeds status so requireReady fails with DISCONNECTED if the channel is not ready
                // now.
                opened.state(channel.getStatus());
                opened.requireReady();
                opened.add(channel.observeState(opened::state));
            }
            opened.add(subscriber.subscribe(opened.replyTopic, (session, message) ->
                opened.receive(session, message, false)));
            opened.add(subscriber.subscribe(topic, (session, message) ->
                opened.receive(session, message, true)));
            if (channel != null) {
                // Rereads the status so a change during the two subscriptions is recorded while
                // opening is still true, failing the open rather than queueing a marker.
                opened.state(channel.getStatus());
            }
            // Checking readiness and clearing opening in one locked step means any later status
            // change is seen with opening false and queues a disconnect marker instead.
            synchronized (lock) {
                opened.requireReady();
                opened.opening = false;
            }
            return opened;
        } catch (DDRemoteDamException | MessagingRequestReplyException | RuntimeException e) {
            try {
                // Closes the subscriptions added so far and marks the registration closed, so
                // later sends report CLOSED.
                opened.close();
            } catch (RuntimeException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            if (e instanceof MessagingRequestReplyException failure) {
                throw failure;
            }
            throw new MessagingRequestReplyException(
                MessagingRequestReplyException.Reason.SEND_FAILED, e);
        }
    }

    /**
     * Validates under the lock, then publishes outside it. A REQUEST must name this endpoint as
     * replyTo because replies are routed to replyPrefix plus that id, the reply topic this
     * registration listens on. The returned stage is a separate future completed only after the
     * permit is released, so a caller never sees completion while the permit is still held.
     */
    @Override
    @SuppressWarnings("null")
    public CompletionStage<Void> send(MessagingRequestReplyMessage<JsonObject> message) {
        synchronized (lock) {
            if (registration == null || registration.closed) {
                return CompletableFuture.failedFuture(
                    new MessagingRequestReplyException(MessagingRequestReplyException.Reason.CLOSED));
            }
            if (channel != null && !channel.getStatus().isReady()) {
                return CompletableFuture.failedFuture(
                    new MessagingRequestReplyException(
                        MessagingRequestReplyException.Reason.DISCONNECTED));
            }
            if (message.type() == MessagingRequestReplyMessage.Type.REQUEST
                && !registration.endpointId.equals(message.replyTo())) {
                return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Request origin does not match its endpoint"));
            }
        }
        // Non-blocking: with 128 sends outstanding the 129th fails immediately; the permit goes
        // back either in whenComplete or in the catch below.
        if (!sendBudget.tryAcquire()) {
            return CompletableFuture.failedFuture(
                new MessagingRequestReplyException(MessagingRequestReplyException.Reason.OVERLOADED));
        }
        try {
            JsonObject envelope = new JsonObject();
            envelope.addProperty(FIELD_REQUEST_ID, message.requestId().toString());
            envelope.addProperty(FIELD_REPLY_TO, message.replyTo().toString());
            envelope.addProperty(FIELD_TYPE, message.type().name());
            // ERROR envelopes carry only the error name; a null error throws NullPointerException,
            // which the catch turns into a failed stage.
            if (message.type() == MessagingRequestReplyMessage.Type.ERROR) {
                envelope.addProperty(FIELD_ERROR,
                    Objects.requireNonNull(message.error()).name());
            } else {
                // A null payload is written as JSON null; decode drops a REQUEST carrying that but
                // accepts it for types other than REQUEST and ERROR.
                envelope.add(FIELD_DATA, message.payload() == null
                    ? JsonNull.INSTANCE
                    : message.payload());
            }
            // The non-request target matches the replyTopic a Registration computes for that
            // endpoint id, since both use replyPrefix plus the UUID string.
            String target = message.type() == MessagingRequestReplyMessage.Type.REQUEST
                ? topic
                : replyPrefix + message.replyTo();
            CompletableFuture<Void> result = new CompletableFuture<>();
            // A null stage from the sender throws here and takes the catch path, releasing the
            // permit.
            Objects.requireNonNull(sender.send(new DDRemoteDamMessage(target, MESSAGE_TYPE, envelope)))
                .whenComplete((ignored, error) -> {
                    sendBudget.release();
                    if (error == null) {
                        result.complete(null);
                    } else {
                        result.completeExceptionally(error);
                    }
                });
            return result;
        } catch (RuntimeException | Error e) {
            sendBudget.release();
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Marks the adapter claimed first so a later subscribe cannot open it, then closes any
     * registration outside the lock; repeated calls do nothing more because Registration.close
     * returns early once closed.
     */
    @Override
    public void close() {
        Registration stopped;
        synchronized (lock) {
            claimed = true;
            stopped = registration;
        }
        if (stopped != null) {
            stopped.close();
        }
    }

    /**
     * Hashing keeps reply topic names fixed in length whatever the request topic is, and adapters
     * on the same topic share one prefix. SHA-256 is required on every Java platform, so the catch
     * is not expected to run.
     */
    private static String replyPrefix(String topic) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(topic.getBytes(StandardCharsets.UTF_8));
            return "datadam.reply.v1." + HexFormat.of().formatHex(digest) + ".";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for foreign message types and for any envelope that breaks the shape rules; bad
     * strings, UUIDs and enum names surface as IllegalArgumentException from the helpers, valueOf
     * or UUID.fromString and also become null.
     */
    private static MessagingRequestReplyMessage<JsonObject> decode(DDRemoteDamMessage message) {
        if (!MESSAGE_TYPE.equals(message.type())) {
            return null;
        }
        try {
            JsonObject envelope = message.payload();
            UUID requestId = uuid(envelope, FIELD_REQUEST_ID);
            UUID replyTo = uuid(envelope, FIELD_REPLY_TO);
            MessagingRequestReplyMessage.Type type = MessagingRequestReplyMessage.Type.valueOf(
                string(envelope, FIELD_TYPE));
            JsonElement data = envelope.get(FIELD_DATA);
            MessagingRequestReplyMessage.Error error = null;
            JsonObject payload = null;
            if (type == MessagingRequestReplyMessage.Type.ERROR) {
                // An ERROR whose data is anything but absent or JSON null is rejected.
                if (data != null && !data.isJsonNull()) {
                    return null;
                }
                error = MessagingRequestReplyMessage.Error.valueOf(string(envelope, FIELD_ERROR));
            } else {
                // Rejects a stray error field, a missing data key, data that is neither an object
                // nor null, and a REQUEST with null data; other types may carry null data, which
                // becomes a null payload.
                if (envelope.has(FIELD_ERROR)
                    || data == null
                    || (!data.isJsonObject() && !data.isJsonNull())
                    || type == MessagingRequestReplyMessage.Type.REQUEST && data.isJsonNull()) {
                    return null;
                }
                payload = data.isJsonNull() ? null : data.getAsJsonObject();
            }
            return new MessagingRequestReplyMessage<>(
                requestId, replyTo, type, payload, error);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Requires a JSON string; numbers, booleans, objects, arrays, JSON null and missing keys all
     * throw IllegalArgumentException.
     */
    private static String string(JsonObject envelope, String field) {
        JsonElement value = envelope.get(field);
        if (value == null || !value.isJsonPrimitive()
            || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid request/reply field");
        }
        return value.getAsString();
    }

    /**
     * Checking the length and a case-insensitive round trip through toString accepts only the
     * canonical 8-4-4-4-12 form, so one id cannot arrive under two spellings.
     */
    private static UUID uuid(JsonObject envelope, String field) {
        String value = string(envelope, field);
        UUID id = UUID.fromString(value);
        if (value.length() != 36 || !id.toString().equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("Invalid request/reply UUID");
        }
        return id;
    }

    /**
     * Holds one endpoint's subscriptions, its view of the channel status and, with a channel, the
     * delivery queue. Status callbacks and inbound frames both pass through updateState, so a
     * session change becomes a disconnect marker ahead of the first frame from the new session.
     * Only one thread drains the queue at a time, which keeps listener calls in queue order.
     */
    private final class Registration implements MessagingSubscription {
        private final UUID endpointId;
        private final String replyTopic;
        private final Listener<JsonObject> listener;
        /**
         * Filled in subscribe's order: the state observer when there is a channel, then the reply
         * topic, then the request topic; close undoes them in reverse.
         */
        private final List<DDRemoteDamSubscription> subscriptions = new ArrayList<>();
        /** Bounded queue of pending deliveries; a null message marks a disconnect. */
        private final ArrayDeque<Delivery> deliveries = new ArrayDeque<>();
        /**
         * Last recorded status; null until the first one arrives, which requireReady treats as not
         * ready.
         */
        private DDRemoteDamChannelStatus status;
        /**
         * True until subscribe finishes; while set, disconnects fail the open through
         * openingDisconnected instead of being queued.
         */
        private boolean opening = true;
        private boolean openingDisconnected;
        /**
         * True while some thread owns the drain loop; enqueue hands drain duty only to the caller
         * that sets it.
         */
        private boolean delivering;
        /**
         * Once set it is never cleared; callbacks, the drain loop and add check it and stop.
         */
        private boolean closed;

        private Registration(UUID endpointId, Listener<JsonObject> listener) {
            this.endpointId = endpointId;
            this.replyTopic = replyPrefix + endpointId;
            this.listener = listener;
        }

        /**
         * A subscription created after close is closed at once instead of being kept, so none
         * outlives the registration.
         */
        private void add(DDRemoteDamSubscription subscription) {
            synchronized (lock) {
                if (!closed) {
                    subscriptions.add(Objects.requireNonNull(subscription));
                    return;
                }
            }
            subscription.close();
        }

        private void requireReady() throws MessagingRequestReplyException {
            synchronized (lock) {
                if (closed) {
                    throw new MessagingRequestReplyException(
                        MessagingRequestReplyException.Reason.CLOSED);
                }
                // openingDisconnected stays set once a disconnect is seen while opening, so a
                // channel that drops and recovers during subscribe still fails the open.
                if (openingDisconnected || channel != null && (status == null || !status.isReady())) {
                    throw new MessagingRequestReplyException(
                        MessagingRequestReplyException.Reason.DISCONNECTED);
                }
            }
        }

        /**
         * Observer callback for channel status. The value passed in only feeds
         * openingDisconnected; with a channel the stored status is reread from it, so a late
         * callback cannot store an older status.
         */
        private void state(DDRemoteDamChannelStatus next) {
            boolean drain;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                openingDisconnected |= opening && !next.isReady();
                drain = updateState(channel == null ? next : channel.getStatus());
            }
            if (drain) {
                drain();
            }
        }

        /**
         * Called under the lock; returns true only when a marker was queued and this caller must
         * drain. An equal status is ignored, so repeated reports of one state never queue extra
         * markers.
         */
        private boolean updateState(DDRemoteDamChannelStatus next) {
            if (next.equals(status)) {
                return false;
            }
            // A change to a different session while ready counts as a disconnect, just like losing
            // readiness. Either case queues one disconnect marker, except while opening, where it
            // fails the open instead.
            boolean disconnected = !next.isReady()
                || status != null && status.isReady() && !Objects.equals(status.session(), next.session());
            status = next;
            openingDisconnected |= opening && disconnected;
            return disconnected && !opening && enqueue(null);
        }

        /**
         * Called by the DAM subscription of either topic; requestTopic says which. With a channel,
         * frames delivered on a session other than the current ready one are dropped, so stale
         * traffic after a reconnect never reaches the listener.
         */
        private void receive(
            DDRemoteDamSessionInfo session,
            DDRemoteDamMessage message,
            boolean requestTopic
        ) {
            MessagingRequestReplyMessage<JsonObject> frame = decode(message);
            // The request topic accepts only REQUEST frames; the reply topic accepts only
            // non-REQUEST frames whose replyTo is this endpoint.
            if (frame == null || (requestTopic
                ? frame.type() != MessagingRequestReplyMessage.Type.REQUEST
                : frame.type() == MessagingRequestReplyMessage.Type.REQUEST || !endpointId.equals(frame.replyTo()))) {
                return;
            }
            boolean drain = false;
            synchronized (lock) {
                if (closed || !(requestTopic ? topic : replyTopic).equals(message.topic())) {
                    return;
                }
                if (channel != null) {
                    DDRemoteDamChannelStatus current = channel.getStatus();
                    if (!current.isReady() || !session.equals(current.session())) {
                        return;
                    }
                    // Updating the status first queues any disconnect marker ahead of this frame,
                    // so the listener learns of the new session before its first message.
                    drain = updateState(current);
                    drain |= enqueue(frame);
                }
            }
            if (channel == null) {
                // Without a channel there is no queue: the listener runs on the caller's thread,
                // and if it throws, the registration is closed and the failure rethrown.
                try {
                    listener.onMessage(frame);
                } catch (RuntimeException | Error e) {
                    try {
                        close();
                    } catch (RuntimeException closeFailure) {
                        e.addSuppressed(closeFailure);
                    }
                    throw e;
                }
            } else if (drain) {
                drain();
            }
        }

        /** Queues a delivery (null for a disconnect) and returns whether the caller should start draining. */
        private boolean enqueue(MessagingRequestReplyMessage<JsonObject> message) {
            // A disconnect marker is not repeated when the last queued item is already one, and a
            // full queue is cleared so the marker always fits. Example: with 128 messages pending,
            // a disconnect leaves only the marker, while a message arriving at a full queue is
            // dropped.
            if (message == null) {
                if (!deliveries.isEmpty() && deliveries.getLast().message() == null) {
                    return false;
                }
                if (deliveries.size() >= MAX_PENDING_DELIVERIES) {
                    deliveries.clear();
                }
            } else if (deliveries.size() >= MAX_PENDING_DELIVERIES) {
                return false;
            }
            deliveries.add(new Delivery(message));
            // Only one caller starts draining; items queued meanwhile are picked up by the loop
            // already running.
            if (delivering) {
                return false;
            }
            delivering = true;
            return true;
        }

        /**
         * Polls under the lock but runs the listener outside it. delivering is cleared in the same
         * locked step that finds the queue empty or closed, so an item queued concurrently is
         * either polled here or starts a new drain.
         */
        private void drain() {
            try {
                for (;;) {
                    Delivery delivery;
                    synchronized (lock) {
                        delivery = deliveries.poll();
                        if (closed || delivery == null) {
                            delivering = false;
                            return;
                        }
                    }
                    if (delivery.message() == null) {
                        listener.onDisconnect();
                    } else {
                        listener.onMessage(delivery.message());
                    }
                }
            } catch (RuntimeException | Error e) {
                // A throwing listener closes the whole registration, discarding queued deliveries,
                // and the failure goes back to the draining thread.
                try {
                    close();
                } catch (RuntimeException closeFailure) {
                    e.addSuppressed(closeFailure);
                }
                throw e;
            }
        }

        /**
         * Runs its body only once. Queued deliveries are discarded and a running drain stops at
         * its next poll; subscriptions are closed outside the lock, newest first, and after every
         * close is attempted the first failure is thrown with the rest suppressed.
         */
        @Override
        public void close() {
            List<DDRemoteDamSubscription> stopped;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                closed = true;
                deliveries.clear();
                stopped = List.copyOf(subscriptions);
                subscriptions.clear();
            }
            RuntimeException failure = null;
            for (DDRemoteDamSubscription subscription : stopped.reversed()) {
                try {
                    subscription.close();
                } catch (RuntimeException e) {
                    if (failure == null) {
                        failure = e;
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Wraps each queued item because ArrayDeque rejects null elements, letting a null message
     * stand for a disconnect.
     */
    private record Delivery(MessagingRequestReplyMessage<JsonObject> message) {
    }
}
