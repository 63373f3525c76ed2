/*
 * Tests request-reply messaging over DDRemoteDamRequestReplyTransport. It uses a TopicBus that
 * hands out one transport per topic, so two endpoints opened on the same topic can talk. One
 * endpoint registers a handler with handle and the other calls request, which returns the reply or
 * throws MessagingRequestReplyException. That exception carries a Reason and, for failures on the
 * peer, a remoteError. The last two tests drive the transport directly to check which envelopes it
 * drops on receive and which sends it refuses.
 */
package com.renritor.datadam.dam.remote.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.requestreply.DDRemoteDamRequestReplyTransport;
import com.renritor.messaging.requestreply.MessagingRequestReplyEndpoint;
import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.requestreply.MessagingRequestReplyException.Reason;
import com.renritor.messaging.requestreply.MessagingRequestReplyMessage;
import com.renritor.messaging.requestreply.MessagingRequestReplyOptions;
import com.renritor.messaging.requestreply.MessagingRequestReplyTransport;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class RequestReplyTest {
    /**
     * A 5-second duration with both numeric limits at 1, so a second request in flight trips them.
     */
    private static final MessagingRequestReplyOptions ONE_AT_A_TIME = new MessagingRequestReplyOptions(Duration.ofSeconds(5), 1, 1);

    private final TopicBus bus = new TopicBus();

    @Test
    void requestIsAnsweredByThePeerHandlerFailuresAndSilenceAreReported() throws Exception {
        try (var server = MessagingRequestReplyEndpoint.open(bus.transport("orders"));
             var client = MessagingRequestReplyEndpoint.open(bus.transport("orders"))) {
            // A request with a fail key makes the handler throw, which the client sees as
            // REMOTE_ERROR with HANDLER_FAILED; otherwise the reply is the sum, 2 + 3 giving total
            // 5.
            server.handle(request -> {
                if (request.has("fail")) {
                    throw new IllegalStateException("refused");
                }
                return json("{\"total\":" + (request.get("a").getAsInt() + request.get("b").getAsInt()) + "}");
            });
            assertEquals(json("{\"total\":5}"), client.request(json("{\"a\":2,\"b\":3}")));
            var failure = assertThrows(MessagingRequestReplyException.class, () -> client.request(json("{\"fail\":true}")));
            assertEquals(Reason.REMOTE_ERROR, failure.reason());
            assertEquals(MessagingRequestReplyMessage.Error.HANDLER_FAILED, failure.remoteError());
        }
        // No other endpoint uses this topic, so the 200 ms request ends in TIMEOUT.
        try (var lonely = MessagingRequestReplyEndpoint.open(bus.transport("nobody"))) {
            assertEquals(Reason.TIMEOUT, assertThrows(MessagingRequestReplyException.class,
                () -> lonely.request(json("{}"), Duration.ofMillis(200))).reason());
        }
    }

    @Test
    void peerWithoutHandlerAnswersNoHandlerAndClosedEndpointRefuses() throws Exception {
        try (var idle = MessagingRequestReplyEndpoint.open(bus.transport("idle"));
             var client = MessagingRequestReplyEndpoint.open(bus.transport("idle"))) {
            // The idle endpoint has no handler and answers NO_HANDLER; once the client is closed,
            // its own request fails locally with CLOSED.
            assertEquals(MessagingRequestReplyMessage.Error.NO_HANDLER,
                assertThrows(MessagingRequestReplyException.class, () -> client.request(json("{}"))).remoteError());
            client.close();
            assertEquals(Reason.CLOSED, assertThrows(MessagingRequestReplyException.class, () -> client.request(json("{}"))).reason());
        }
    }

    @Test
    void pendingAndHandlerLimitsAnswerOverloaded() throws Exception {
        var entered = new CountDownLatch(1);
        var release = new CountDownLatch(1);
        try (var server = MessagingRequestReplyEndpoint.open(bus.transport("busy"), ONE_AT_A_TIME);
             var client = MessagingRequestReplyEndpoint.open(bus.transport("busy"), ONE_AT_A_TIME);
             var other = MessagingRequestReplyEndpoint.open(bus.transport("busy"))) {
            // The handler signals entered and then blocks on release, so the first request stays
            // in flight until the test lets it go.
            server.handle(request -> {
                entered.countDown();
                release.await();
                return request;
            });
            var first = CompletableFuture.supplyAsync(() -> {
                try {
                    return client.request(json("{\"n\":1}"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // With one request pending, the client's own second request is refused locally as
            // OVERLOADED. A request from the third endpoint reaches the busy server and comes back
            // with the remote OVERLOADED error.
            assertTrue(entered.await(5, TimeUnit.SECONDS));
            assertEquals(Reason.OVERLOADED, assertThrows(MessagingRequestReplyException.class,
                () -> client.request(json("{\"n\":2}"))).reason());
            assertEquals(MessagingRequestReplyMessage.Error.OVERLOADED, assertThrows(MessagingRequestReplyException.class,
                () -> other.request(json("{\"n\":3}"))).remoteError());
            // Releasing the handler lets the first request finish with its echoed body.
            release.countDown();
            assertEquals(json("{\"n\":1}"), first.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void replyAfterTheDeadlineTimesOutAndInvalidTimeoutsAreRefused() throws Exception {
        try (var server = MessagingRequestReplyEndpoint.open(bus.transport("slow"));
             var client = MessagingRequestReplyEndpoint.open(bus.transport("slow"))) {
            server.handle(request -> {
                Thread.sleep(300);
                return request;
            });
            // The 300 ms handler outlasts the 100 ms deadline, so the request ends in TIMEOUT.
            assertEquals(Reason.TIMEOUT, assertThrows(MessagingRequestReplyException.class,
                () -> client.request(json("{}"), Duration.ofMillis(100))).reason());
            // A zero timeout, a timeout of Long.MAX_VALUE seconds and an option limit of 0 are
            // refused.
            assertThrows(IllegalArgumentException.class, () -> client.request(json("{}"), Duration.ZERO));
            assertThrows(IllegalArgumentException.class, () -> client.request(json("{}"), Duration.ofSeconds(Long.MAX_VALUE)));
            assertThrows(IllegalArgumentException.class, () -> new MessagingRequestReplyOptions(Duration.ofSeconds(1), 0, 1));
        }
    }

    @Test
    void transportDropsMalformedEnvelopes() throws Exception {
        var received = new ArrayList<MessagingRequestReplyMessage<JsonObject>>();
        var peer = TopicBus.session();
        try (var transport = bus.transport("frames")) {
            transport.subscribe(UUID.randomUUID(), listener(received));
            String id = UUID.randomUUID().toString();
            // Only the last of these six envelopes is delivered. The others have a malformed
            // request id, null data, an error on a request, or the RESPONSE or NOTIFY type. The
            // last has an upper-case request id and still passes.
            for (String envelope : List.of(
                "{\"requestId\":\"1-1-1-1-1\",\"replyTo\":\"" + id + "\",\"type\":\"REQUEST\",\"data\":{}}",
                "{\"requestId\":\"" + id + "\",\"replyTo\":\"" + id + "\",\"type\":\"REQUEST\",\"data\":null}",
                "{\"requestId\":\"" + id + "\",\"replyTo\":\"" + id + "\",\"type\":\"REQUEST\",\"data\":{},\"error\":\"NO_HANDLER\"}",
                "{\"requestId\":\"" + id + "\",\"replyTo\":\"" + id + "\",\"type\":\"RESPONSE\",\"data\":{}}",
                "{\"requestId\":\"" + id + "\",\"replyTo\":\"" + id + "\",\"type\":\"NOTIFY\",\"data\":{}}",
                "{\"requestId\":\"" + id.toUpperCase() + "\",\"replyTo\":\"" + id + "\",\"type\":\"REQUEST\",\"data\":{\"ok\":1}}")) {
                bus.publish(peer, new DDRemoteDamMessage("frames", "datadam.requestreply.v1", json(envelope)));
            }
            // A message of another type is not delivered either, leaving exactly one received.
            bus.publish(peer, new DDRemoteDamMessage("frames", "other.type", json("{}")));
            assertEquals(1, received.size());
            assertEquals(json("{\"ok\":1}"), received.getFirst().payload());
        }
    }

    @Test
    void transportRefusesForeignOriginsAndSendsBeyondItsBudget() throws Exception {
        var never = new CompletableFuture<Void>();
        // The sender returns a future that is never completed, so accepted sends stay pending, and
        // subscribing returns a closer that does nothing.
        var transport = new DDRemoteDamRequestReplyTransport("budget", message -> never, (topic, listener) -> () -> { });
        UUID endpointId = UUID.randomUUID();
        var request = MessagingRequestReplyMessage.request(UUID.randomUUID(), endpointId, json("{}"));
        // A send fails at once before subscribe, and after subscribe a request for an endpoint id
        // other than the subscribed one fails too.
        assertTrue(transport.send(request).toCompletableFuture().isCompletedExceptionally());
        transport.subscribe(endpointId, listener(new ArrayList<>()));
        assertTrue(transport.send(MessagingRequestReplyMessage.request(UUID.randomUUID(), UUID.randomUUID(), json("{}")))
            .toCompletableFuture().isCompletedExceptionally());
        // 128 sends stay pending, and the next one fails with OVERLOADED.
        for (int i = 0; i < 128; i++) {
            assertFalse(transport.send(request).toCompletableFuture().isDone());
        }
        var overloaded = assertThrows(Exception.class, () -> transport.send(request).toCompletableFuture().join());
        assertEquals(Reason.OVERLOADED, ((MessagingRequestReplyException) overloaded.getCause()).reason());
        // A second subscribe on the same transport throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> transport.subscribe(UUID.randomUUID(), listener(new ArrayList<>())));
    }

    /**
     * Adds each delivered message to the list and ignores disconnects.
     */
    private static MessagingRequestReplyTransport.Listener<JsonObject> listener(List<MessagingRequestReplyMessage<JsonObject>> received) {
        return new MessagingRequestReplyTransport.Listener<>() {
            @Override
            public void onMessage(MessagingRequestReplyMessage<JsonObject> message) {
                received.add(message);
            }

            @Override
            public void onDisconnect() {
            }
        };
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
