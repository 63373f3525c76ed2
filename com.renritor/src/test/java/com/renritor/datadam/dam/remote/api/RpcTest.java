/*
 * Tests the messaging RPC endpoint over an in-process topic bus, where two endpoints share one
 * bus: one registers an implementation under a topic and the other calls it through a proxy. The
 * first test checks a normal call and how a remote exception comes back, with its type, its
 * message cut to a maximum length and a truncation flag. The second test checks what is refused: a
 * topic whose registration was closed, a topic registered twice, a generic contract, a blank
 * topic, and a proxy asked of an endpoint that is already closed.
 */
package com.renritor.datadam.dam.remote.api;

import com.google.gson.Gson;
import com.renritor.datadam.dam.remote.api.rpc.DDRemoteDamGsonRpcCodec;
import com.renritor.datadam.dam.remote.api.rpc.DDRemoteDamRpcTransport;
import com.renritor.messaging.rpc.MessagingRpcEndpoint;
import com.renritor.messaging.rpc.MessagingRpcException;
import com.renritor.messaging.rpc.MessagingRpcExceptionDetails;
import com.renritor.messaging.rpc.MessagingRpcMessage;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RpcTest {
    public interface Inventory {
        Map<String, Integer> count(List<String> items);

        void reset(String reason);
    }

    /**
     * A contract with a type parameter; the second test expects registering it to fail with
     * IllegalArgumentException.
     */
    public interface Generic<T> {
        T get();
    }

    /**
     * One bus for every endpoint the test opens, so a client's messages reach the server
     * registered on the same topic.
     */
    private final TopicBus bus = new TopicBus();
    private final DDRemoteDamGsonRpcCodec codec = new DDRemoteDamGsonRpcCodec(new Gson());

    /**
     * Each transport the factory builds gets a fresh random session from the bus, so a message
     * reaches the other endpoint's transports on that topic but not the transport that sent it.
     */
    private MessagingRpcEndpoint endpoint() {
        return MessagingRpcEndpoint.open(topic -> new DDRemoteDamRpcTransport(bus.transport(topic)), codec);
    }

    @Test
    void proxyCallsTheRegisteredImplementationAndRemoteExceptionsKeepTheirDetails() {
        try (var server = endpoint(); var client = endpoint()) {
            server.register("inventory", Inventory.class, new Inventory() {
                @Override
                public Map<String, Integer> count(List<String> items) {
                    return Map.of("items", items.size());
                }

                @Override
                public void reset(String reason) {
                    throw new UnsupportedOperationException(reason);
                }
            });
            Inventory inventory = client.proxy("inventory", Inventory.class);
            assertEquals(Map.of("items", 3), inventory.count(List.of("a", "b", "c")));
            // The reason is 2000 characters, longer than MAX_MESSAGE_LENGTH, so the message comes
            // back cut to that length and flagged as truncated.
            var failure = assertThrows(MessagingRpcException.class, () -> inventory.reset("x".repeat(2000)));
            assertEquals(MessagingRpcException.Reason.REMOTE_ERROR, failure.reason());
            assertEquals(MessagingRpcMessage.Error.HANDLER_FAILED, failure.remoteError());
            assertEquals(UnsupportedOperationException.class.getName(), failure.remoteException().type());
            assertEquals("x".repeat(MessagingRpcExceptionDetails.MAX_MESSAGE_LENGTH), failure.remoteException().message());
            assertTrue(failure.remoteException().truncated());
            // The cause's message names the exception type thrown on the server side.
            assertTrue(failure.getCause().getMessage().contains("UnsupportedOperationException"));
        }
    }

    @Test
    void unregisteredTopicsAndInvalidContractsAreRefused() {
        try (var server = endpoint(); var client = endpoint()) {
            Inventory implementation = new Inventory() {
                @Override
                public Map<String, Integer> count(List<String> items) {
                    return Map.of();
                }

                @Override
                public void reset(String reason) {
                }
            };
            // Closing the handle that register returns right away leaves no service on the topic,
            // so the call that follows gets UNKNOWN_SERVICE.
            server.register("inventory", Inventory.class, implementation).close();
            assertEquals(MessagingRpcMessage.Error.UNKNOWN_SERVICE, assertThrows(MessagingRpcException.class,
                () -> client.proxy("inventory", Inventory.class).reset("now")).remoteError());
            server.register("inventory", Inventory.class, implementation);
            // The topic is registered again just above, so a second registration of it must fail.
            assertThrows(IllegalStateException.class, () -> server.register("inventory", Inventory.class, implementation));
            assertThrows(IllegalArgumentException.class, () -> server.register("generic", Generic.class, () -> "x"));
            assertThrows(IllegalArgumentException.class, () -> client.proxy(" ", Inventory.class));
            // Once the server endpoint is closed, even creating a proxy fails, with reason CLOSED.
            server.close();
            assertEquals(MessagingRpcException.Reason.CLOSED,
                assertThrows(MessagingRpcException.class, () -> server.proxy("inventory", Inventory.class)).reason());
        }
    }
}
