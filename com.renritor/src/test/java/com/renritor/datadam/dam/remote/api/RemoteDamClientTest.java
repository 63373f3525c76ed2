/*
 * Exercises DDRemoteDamClient and DDRemoteDamCallbackClient against two kinds of local HTTP
 * server. One is the remote DAM service, started with a shared secret; the other is a bare server
 * whose every reply is the body held in the answer field. With the service, a session is first
 * opened by posting a handshake to the websocket path, and its session id then drives reads,
 * sends, subscription changes and callbacks. With the bare server, the tests feed chosen JSON to
 * see how the client validates replies, and delay replies to force timeouts; the constructors'
 * argument checks are tested as well.
 */
package com.renritor.datadam.dam.remote.api;

import com.renritor.datadam.dam.remote.api.client.DDRemoteDamCallbackClient;
import com.renritor.datadam.dam.remote.api.client.DDRemoteDamClient;
import com.renritor.datadam.dam.remote.api.exception.DDRemoteDamException;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamHandshakeRequest;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSession;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.renritor.stubs.remotedam.RemoteDamService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class RemoteDamClientTest {
    private static final String SECRET = "test-service-secret-0123456789abcdef";

    private HttpServer server;
    private String url;
    /**
     * volatile because the server's handler thread reads it while the test thread changes it
     * between requests.
     */
    private volatile String answer;

    @AfterEach
    void stop() {
        // Every test starts one of the two servers first, so the teardown can stop it without a
        // null check.
        server.stop(0);
    }

    private void startService() throws Exception {
        server = RemoteDamService.start(0, SECRET);
        url = "http://localhost:" + server.getAddress().getPort();
    }

    /** A service that answers every request with the current answer, after a pause if asked. */
    private void startFake(long pauseMillis) throws Exception {
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                // Sleeping on the handler thread delays the whole reply, which is how the timeout
                // test makes the service slow; the try-with-resources closes the exchange on every
                // path.
                Thread.sleep(pauseMillis);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
    }

    private String connect(UUID accountId) throws Exception {
        // Posts the encoded hello with the service token header and the account as a query
        // parameter, then takes the session id from the decoded ready response.
        String hello = DDRemoteDamProtocol.encodeHandshakeRequest(new DDRemoteDamHandshakeRequest("deployment", "instance", "app", "1.0"));
        try (var http = HttpClient.newHttpClient()) {
            var request = HttpRequest.newBuilder(URI.create(url + DDRemoteDamProtocol.WEBSOCKET_PATH + "?accountId=" + accountId))
                .header(DDRemoteDamApi.HEADER_SERVICE_TOKEN, SECRET).POST(HttpRequest.BodyPublishers.ofString(hello)).build();
            return DDRemoteDamProtocol.decodeHandshakeResponse(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).damSessionId();
        }
    }

    @Test
    void clientReadsSessionsSendsMessagesAndManagesSubscriptions() throws Exception {
        startService();
        UUID accountId = UUID.randomUUID();
        String damSessionId = connect(accountId);
        var client = new DDRemoteDamClient(url, SECRET);
        var sessions = List.of(new DDRemoteDamSession("deployment", "instance", damSessionId, "app", "1.0"));
        assertEquals(sessions, client.getSessions(accountId));
        assertEquals(sessions, client.getSessionsAsync(accountId).toCompletableFuture().join());
        // An account with no sessions yields an empty list rather than an error.
        assertEquals(List.of(), client.getSessions(UUID.randomUUID()));
        assertEquals(accountId, client.getSessionAccount(damSessionId));
        assertEquals(accountId, client.getSessionAccountAsync(damSessionId).toCompletableFuture().join());
        var message = new DDRemoteDamMessage("sync", "note", RequestReplyTest.json("{\"n\":1}"));
        assertTrue(client.sendMessage(accountId, damSessionId, message));
        assertTrue(client.sendMessageAsync(accountId, damSessionId, message).toCompletableFuture().join());
        // Sending under an account that does not own the session returns false.
        assertFalse(client.sendMessage(UUID.randomUUID(), damSessionId, message));
        UUID subscriptionId = UUID.randomUUID();
        // Both registrations return a lease of 60 from the service; the second passes no session
        // id.
        assertEquals(60, client.registerSubscription("subscriber", subscriptionId, accountId, damSessionId, "sync", url, SECRET));
        assertEquals(60, client.registerSubscriptionAsync("subscriber", UUID.randomUUID(), accountId, null, "sync", url, SECRET)
            .toCompletableFuture().join());
        // Only the subscriber that registered may unregister it, and unregistering again returns
        // false because the subscription is gone.
        assertFalse(client.unregisterSubscription("someone-else", subscriptionId));
        assertTrue(client.unregisterSubscription("subscriber", subscriptionId));
        assertFalse(client.unregisterSubscriptionAsync("subscriber", subscriptionId).toCompletableFuture().join());
        // An unknown session id throws rather than returning null.
        assertThrows(DDRemoteDamException.class, () -> client.getSessionAccount("unknown"));
    }

    @Test
    void callbackIsAcceptedOnlyForARegisteredSubscription() throws Exception {
        startService();
        UUID accountId = UUID.randomUUID();
        String damSessionId = connect(accountId);
        UUID subscriptionId = UUID.randomUUID();
        new DDRemoteDamClient(url, SECRET).registerSubscription("subscriber", subscriptionId, accountId, damSessionId, "sync", url, SECRET);
        var callback = new DDRemoteDamCallbackClient(url, SECRET);
        var session = new DDRemoteDamSessionInfo("deployment", "instance", damSessionId);
        var message = new DDRemoteDamMessage("sync", "note", RequestReplyTest.json("{}"));
        // Delivery is accepted for the registered subscription on its topic. An unknown
        // subscription id or a message on another topic is refused, and the async form wraps the
        // DDRemoteDamException in a CompletionException.
        callback.deliver(subscriptionId, accountId, session, message);
        callback.deliverAsync(subscriptionId, accountId, session, message).toCompletableFuture().join();
        assertThrows(DDRemoteDamException.class, () -> callback.deliver(UUID.randomUUID(), accountId, session, message));
        var other = new DDRemoteDamMessage("other", "note", RequestReplyTest.json("{}"));
        var refused = assertThrows(CompletionException.class,
            () -> callback.deliverAsync(subscriptionId, accountId, session, other).toCompletableFuture().join());
        assertInstanceOf(DDRemoteDamException.class, refused.getCause());
    }

    @Test
    void wrongSecretGivesTheHttpStatus() throws Exception {
        startService();
        // Prefixing the secret keeps its form valid but makes it wrong for the service, which
        // answers 401; the async call carries the same exception as its cause.
        var client = new DDRemoteDamClient(url, "x" + SECRET);
        assertEquals("Remote DAM request failed: HTTP 401",
            assertThrows(DDRemoteDamException.class, () -> client.getSessions(UUID.randomUUID())).getMessage());
        var failure = assertThrows(CompletionException.class, () -> client.getSessionsAsync(UUID.randomUUID()).toCompletableFuture().join());
        assertEquals("Remote DAM request failed: HTTP 401", failure.getCause().getMessage());
    }

    @Test
    void leaseOutsideItsRangeAndNonCanonicalAccountsAreInvalidResponses() throws Exception {
        startFake(0);
        var client = new DDRemoteDamClient(url, SECRET);
        // Leases of 14, 301, 30.5 or a quoted string are refused, while 15 and 300.0 are accepted,
        // the latter read as 300.
        for (String lease : List.of("14", "301", "30.5", "\"30\"")) {
            answer = "{\"data\":{\"registerRemoteDamSubscription\":" + lease + "}}";
            assertThrows(DDRemoteDamException.class, () -> register(client), lease);
        }
        for (String lease : List.of("15", "300.0")) {
            answer = "{\"data\":{\"registerRemoteDamSubscription\":" + lease + "}}";
            assertEquals(Integer.parseInt(lease.replace(".0", "")), register(client));
        }
        UUID accountId = UUID.randomUUID();
        // An upper-case UUID is accepted and equals the canonical one, while a malformed UUID,
        // null or a number is refused.
        answer = "{\"data\":{\"remoteDamSessionAccount\":\"" + accountId.toString().toUpperCase() + "\"}}";
        assertEquals(accountId, client.getSessionAccount("session"));
        for (String value : List.of("\"1-2-3-4-5\"", "null", "42")) {
            answer = "{\"data\":{\"remoteDamSessionAccount\":" + value + "}}";
            assertThrows(DDRemoteDamException.class, () -> client.getSessionAccount("session"), value);
        }
        // A reply with an errors array is refused even when its data holds a valid account.
        answer = "{\"data\":{\"remoteDamSessionAccount\":\"" + accountId + "\"},\"errors\":[{\"message\":\"no\"}]}";
        assertThrows(DDRemoteDamException.class, () -> client.getSessionAccount("session"));
    }

    @Test
    void slowServiceTimesOutAndInvalidSettingsAreRefused() throws Exception {
        // The server waits 1000 ms while the callback client allows 200 ms, so both forms fail
        // with an HttpTimeoutException two causes down.
        startFake(1000);
        answer = "{\"data\":{\"deliverRemoteDamMessage\":true}}";
        var callback = new DDRemoteDamCallbackClient(url, SECRET, Duration.ofMillis(200));
        var session = new DDRemoteDamSessionInfo("deployment", "instance", "session");
        var message = new DDRemoteDamMessage("sync", "note", RequestReplyTest.json("{}"));
        var failure = assertThrows(DDRemoteDamException.class, () -> callback.deliver(UUID.randomUUID(), UUID.randomUUID(), session, message));
        assertInstanceOf(HttpTimeoutException.class, failure.getCause().getCause());
        var async = assertThrows(CompletionException.class,
            () -> callback.deliverAsync(UUID.randomUUID(), UUID.randomUUID(), session, message).toCompletableFuture().join());
        assertInstanceOf(HttpTimeoutException.class, async.getCause().getCause());
        // Service URLs with a path, a query, a non-HTTP scheme, user info or no scheme are refused
        // by the constructor.
        for (String serviceUrl : List.of(url + "/path", url + "?q=1", "ftp://localhost", "http://user@localhost", "localhost")) {
            assertThrows(IllegalArgumentException.class, () -> new DDRemoteDamClient(serviceUrl, SECRET), serviceUrl);
        }
        // The five-character secret, a secret with spaces and a 500-nanosecond timeout are refused
        // too.
        assertThrows(IllegalArgumentException.class, () -> new DDRemoteDamClient(url, "short"));
        assertThrows(IllegalArgumentException.class, () -> new DDRemoteDamClient(url, SECRET.replace('-', ' ')));
        assertThrows(IllegalArgumentException.class, () -> new DDRemoteDamCallbackClient(url, SECRET, Duration.ofNanos(500)));
    }

    /**
     * Registers with random ids and no session, used only to see how the client treats the lease
     * that the bare server returns.
     */
    private int register(DDRemoteDamClient client) throws DDRemoteDamException {
        return client.registerSubscription("subscriber", UUID.randomUUID(), UUID.randomUUID(), null, "sync", url, SECRET);
    }
}
