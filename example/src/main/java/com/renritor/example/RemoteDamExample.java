/*
 * Exercises the messaging and Remote DAM libraries in four steps. Request/reply and RPC run
 * in-process over a TopicBus, where each transport is a separate session and a message reaches
 * only other sessions on the same topic. The protocol step round-trips the message and handshake
 * encodings. The client step then connects to the real service: connect performs the hello
 * handshake over HTTP to obtain a DAM session, and the clients list sessions, send, register
 * subscriptions, deliver callbacks and unregister, each call made both synchronously and
 * asynchronously. Both HTTP helpers send the service secret as a header.
 */
package com.renritor.example;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renritor.datadam.dam.remote.api.DDRemoteDamProtocol;
import com.renritor.datadam.dam.remote.api.client.DDRemoteDamCallbackClient;
import com.renritor.datadam.dam.remote.api.client.DDRemoteDamClient;
import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeResponse;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.renritor.datadam.dam.remote.api.requestreply.DDRemoteDamRequestReplyTransport;
import com.renritor.datadam.dam.remote.api.rpc.DDRemoteDamGsonRpcCodec;
import com.renritor.datadam.dam.remote.api.rpc.DDRemoteDamRpcTransport;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamMessageListener;
import com.renritor.messaging.requestreply.MessagingRequestReplyEndpoint;
import com.renritor.messaging.requestreply.MessagingRequestReplyException;
import com.renritor.messaging.rpc.MessagingRpcEndpoint;
import com.renritor.messaging.rpc.MessagingRpcException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging library's caller. Runs request/reply, RPC and the WebSocket codec in-process over
 * a topic bus of its own, then the Remote DAM clients against the service at the given URL.
 * Arguments: serviceUrl serviceSecret [text].
 */
public final class RemoteDamExample {

    /** The RPC contract served by one endpoint and called through the other's proxy. */
    public interface Greeter {
        /**
         * Called through the client proxy and answered by the lambda the server registers.
         */
        String greet(String name);
    }

    /**
     * args[0] and args[1] are needed only by the last step, which uses the live service.
     */
    public static void main(String[] args) throws Exception {
        String text = args.length > 2 ? args[2] : "hello";
        // A single bus is shared by the request/reply and RPC steps; their topics differ, so their
        // messages do not mix.
        TopicBus bus = new TopicBus();
        requestReply(bus, text);
        rpc(bus, text);
        protocol(text);
        clients(args[0], args[1], text);
    }

    /**
     * Server and client share the topic "example.echo" but are separate sessions, so each hears
     * the other's messages and never its own.
     */
    private static void requestReply(TopicBus bus, String text) throws Exception {
        try (var server = MessagingRequestReplyEndpoint.open(bus.transport("example.echo", "server"));
             var client = MessagingRequestReplyEndpoint.open(bus.transport("example.echo", "client"))) {
            server.handle(request -> {
                // An exception from the handler reaches the client as a
                // MessagingRequestReplyException carrying a reason and the remote error.
                if (request.has("fail")) {
                    throw new IllegalStateException("Handler refused");
                }
                // Upper-cases the text; for example, "hello" is answered with {"echo":"HELLO"}.
                return json("echo", request.get("text").getAsString().toUpperCase());
            });
            System.out.println("1. reply: " + client.request(json("text", text)));
            try {
                client.request(json("fail", text));
            } catch (MessagingRequestReplyException e) {
                System.out.println("1. failing handler: " + e.reason() + " / " + e.remoteError());
            }
        }
        // Nobody handles "example.nobody", so the request gets no reply and the catch below
        // reports the reason after the 500 ms wait.
        try (var lonely = MessagingRequestReplyEndpoint.open(bus.transport("example.nobody", "client"))) {
            lonely.request(json("text", text), Duration.ofMillis(500));
        } catch (MessagingRequestReplyException e) {
            System.out.println("1. unanswered request: " + e.reason());
        }
    }

    private static void rpc(TopicBus bus, String text) {
        var codec = new DDRemoteDamGsonRpcCodec(new Gson());
        // Each endpoint gets a transport factory that maps a topic to a bus transport, with
        // different session names so the server and client are distinct sessions.
        try (var server = MessagingRpcEndpoint.open(topic -> new DDRemoteDamRpcTransport(bus.transport(topic, "rpc-server")), codec);
             var client = MessagingRpcEndpoint.open(topic -> new DDRemoteDamRpcTransport(bus.transport(topic, "rpc-client")), codec)) {
            server.register("example.greeter", Greeter.class, name -> {
                // A blank name is rejected on the server side, and the proxy call fails with a
                // MessagingRpcException that names the remote exception type.
                if (name.isBlank()) {
                    throw new IllegalArgumentException("A name is required");
                }
                return "Hello, " + name;
            });
            Greeter greeter = client.proxy("example.greeter", Greeter.class);
            System.out.println("2. RPC result: " + greeter.greet(text));
            try {
                // A single space counts as blank, so this call takes the failure path.
                greeter.greet(" ");
            } catch (MessagingRpcException e) {
                System.out.println("2. RPC failure: " + e.getMessage() + " (remote type " + e.remoteException().type() + ")");
            }
        }
    }

    private static void protocol(String text) {
        // Each encoding is printed beside its decoded value to show the round trip.
        String encoded = DDRemoteDamProtocol.encode(new DDRemoteDamMessage("example.topic", "example.note", json("text", text)));
        System.out.println("3. message: " + encoded + " -> " + DDRemoteDamProtocol.decode(encoded));
        String hello = DDRemoteDamProtocol.encodeHandshakeRequest(
            new DDRemoteDamHandshakeRequest("example-deployment", "example-instance", "example", "1.0"));
        System.out.println("3. hello: " + hello + " -> " + DDRemoteDamProtocol.decodeHandshakeRequest(hello));
        String ready = DDRemoteDamProtocol.encodeHandshakeResponse(new DDRemoteDamHandshakeResponse(UUID.randomUUID().toString()));
        System.out.println("3. ready: " + ready + " -> " + DDRemoteDamProtocol.decodeHandshakeResponse(ready));
        // The catch expects an IllegalArgumentException when an ordinary topic message is decoded
        // as a handshake request.
        try {
            DDRemoteDamProtocol.decodeHandshakeRequest(encoded);
        } catch (IllegalArgumentException e) {
            System.out.println("3. topic message read as hello: " + e.getMessage());
        }
    }

    private static void clients(String serviceUrl, String secret, String text) throws Exception {
        // A random account keeps this run's sessions and subscriptions apart from any others.
        UUID accountId = UUID.randomUUID();
        // The handshake must come first, because every later call needs the DAM session ID it
        // returns.
        String damSessionId = connect(serviceUrl, secret, accountId);
        var client = new DDRemoteDamClient(serviceUrl, secret);
        System.out.println("4. sessions: " + client.getSessions(accountId));
        System.out.println("4. sessions (async): " + client.getSessionsAsync(accountId).toCompletableFuture().join());
        System.out.println("4. session account: " + client.getSessionAccount(damSessionId)
            + ", async: " + client.getSessionAccountAsync(damSessionId).toCompletableFuture().join());
        var message = new DDRemoteDamMessage("example.topic", "example.note", json("text", text));
        System.out.println("4. send: " + client.sendMessage(accountId, damSessionId, message)
            + ", async: " + client.sendMessageAsync(accountId, damSessionId, message).toCompletableFuture().join());
        // Reads, over the same connection path, what the service forwarded to this session.
        System.out.println("4. the app received: " + received(serviceUrl, secret, damSessionId));
        UUID subscriptionId = UUID.randomUUID();
        UUID asyncSubscriptionId = UUID.randomUUID();
        // Registers two subscriptions, returning lease lengths in seconds; the async one passes
        // null instead of a DAM session ID.
        System.out.println("4. register: lease " + client.registerSubscription("example-subscriber", subscriptionId,
            accountId, damSessionId, "example.topic", serviceUrl, secret) + " s, async: lease "
            + client.registerSubscriptionAsync("example-subscriber", asyncSubscriptionId, accountId, null,
                "example.topic", serviceUrl, secret).toCompletableFuture().join() + " s");

        var callback = new DDRemoteDamCallbackClient(serviceUrl, secret);
        var session = new DDRemoteDamSessionInfo("example-deployment", "example-instance", damSessionId);
        // Delivers to each registered subscription, with the session info naming the DAM session
        // opened by connect.
        callback.deliver(subscriptionId, accountId, session, message);
        callback.deliverAsync(asyncSubscriptionId, accountId, session, message).toCompletableFuture().join();
        System.out.println("5. delivered to both subscriptions");

        System.out.println("4. unregister: " + client.unregisterSubscription("example-subscriber", subscriptionId)
            + ", async: " + client.unregisterSubscriptionAsync("example-subscriber", asyncSubscriptionId).toCompletableFuture().join());
        try {
            // The subscription was just unregistered, so this delivery is expected to throw a
            // DDRemoteDamException.
            callback.deliver(subscriptionId, accountId, session, message);
        } catch (DDRemoteDamException e) {
            System.out.println("5. after unregister: " + e.getMessage());
        }
        try {
            // A client with a changed secret is expected to be refused with a
            // DDRemoteDamException.
            new DDRemoteDamClient(serviceUrl, "wrong-" + secret).getSessions(accountId);
        } catch (DDRemoteDamException e) {
            System.out.println("4. wrong secret: " + e.getMessage());
        }
    }

    /** The app's side of a connection: sends the hello handshake and returns the session the service opened. */
    private static String connect(String serviceUrl, String secret, UUID accountId) throws Exception {
        String hello = DDRemoteDamProtocol.encodeHandshakeRequest(
            new DDRemoteDamHandshakeRequest("example-deployment", "example-instance", "example", "1.0"));
        // POSTs the encoded hello to the connection URL keyed by account ID; the reply body is the
        // encoded handshake response.
        String ready = call(HttpRequest.newBuilder(connection(serviceUrl, "accountId", accountId.toString()))
            .POST(HttpRequest.BodyPublishers.ofString(hello)), secret);
        return DDRemoteDamProtocol.decodeHandshakeResponse(ready).damSessionId();
    }

    private static String received(String serviceUrl, String secret, String damSessionId) throws Exception {
        return call(HttpRequest.newBuilder(connection(serviceUrl, "damSessionId", damSessionId)).GET(), secret);
    }

    private static URI connection(String serviceUrl, String parameter, String value) {
        return URI.create(serviceUrl.replaceAll("/$", "") + DDRemoteDamProtocol.WEBSOCKET_PATH + "?" + parameter + "="
            + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static String call(HttpRequest.Builder request, String secret) throws Exception {
        // A fresh HttpClient is used per call and closed by try-with-resources.
        try (HttpClient http = HttpClient.newHttpClient()) {
            // Every HTTP call carries the service secret in the X-DD-Service-Token header and
            // returns the body as a string.
            return http.send(request.header("X-DD-Service-Token", secret).build(), HttpResponse.BodyHandlers.ofString()).body();
        }
    }

    /**
     * Builds a one-property object; for example, json("text", "hi") gives {"text":"hi"}.
     */
    private static JsonObject json(String name, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    /**
     * In-process topic bus that stands for the DAM channels between the endpoints: each transport
     * is its own session, and a message reaches the other sessions subscribed to its topic.
     */
    private static final class TopicBus {
        /**
         * One subscription: the subscribing session, its topic and the listener that receives
         * messages on that topic.
         */
        private record Subscriber(DDRemoteDamSessionInfo session, String topic, DDRemoteDamMessageListener listener) {
        }

        /**
         * Copy-on-write, so publishing can iterate while listeners subscribe or unsubscribe
         * without a ConcurrentModificationException.
         */
        private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

        /**
         * Each call creates a new random session, so two transports with the same name are still
         * distinct sessions.
         */
        DDRemoteDamRequestReplyTransport transport(String topic, String name) {
            var session = new DDRemoteDamSessionInfo("example", name, UUID.randomUUID().toString());
            // Publishing calls each matching listener directly on the caller's thread, skipping
            // the sender's own session, and then returns an already completed future.
            return new DDRemoteDamRequestReplyTransport(topic, message -> {
                subscribers.stream()
                    .filter(subscriber -> !subscriber.session().equals(session) && subscriber.topic().equals(message.topic()))
                    .forEach(subscriber -> subscriber.listener().onMessage(session, message));
                return CompletableFuture.completedFuture(null);
            }, (subscribed, listener) -> {
                var subscriber = new Subscriber(session, subscribed, listener);
                subscribers.add(subscriber);
                return () -> subscribers.remove(subscriber);
            });
        }
    }
}
