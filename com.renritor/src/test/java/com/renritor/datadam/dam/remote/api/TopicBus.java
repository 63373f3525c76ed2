/*
 * Connects request-reply transports within one process. Each transport belongs to a session and
 * registers its subscribers under that session and a topic. Publishing hands the message
 * synchronously to every subscriber on the message's topic that belongs to another session, then
 * returns a future that is already complete.
 */
package com.renritor.datadam.dam.remote.api;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import com.renritor.datadam.dam.remote.api.requestreply.DDRemoteDamRequestReplyTransport;
import com.renritor.datadam.dam.remote.api.transport.DDRemoteDamMessageListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/** The caller's in-process topic bus: each transport is a session, and messages reach the other sessions on their topic. */
final class TopicBus {
    private record Subscriber(DDRemoteDamSessionInfo session, String topic, DDRemoteDamMessageListener listener) {
    }

    /**
     * Copy-on-write, so a listener can subscribe or unsubscribe while a publish is still iterating
     * over the snapshot.
     */
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    /**
     * Every call makes a new random session, so two transports on one topic see each other's
     * messages but not their own.
     */
    DDRemoteDamRequestReplyTransport transport(String topic) {
        return transport(topic, session());
    }

    DDRemoteDamRequestReplyTransport transport(String topic, DDRemoteDamSessionInfo session) {
        return new DDRemoteDamRequestReplyTransport(topic, message -> publish(session, message), (subscribed, listener) -> {
            var subscriber = new Subscriber(session, subscribed, listener);
            subscribers.add(subscriber);
            // The returned handle unsubscribes the record added just above.
            return () -> subscribers.remove(subscriber);
        });
    }

    CompletableFuture<Void> publish(DDRemoteDamSessionInfo source, DDRemoteDamMessage message) {
        // The sender's own session is skipped, and so is any other topic; delivery runs on the
        // publishing thread before the future is returned.
        subscribers.stream()
            .filter(subscriber -> !subscriber.session().equals(source) && subscriber.topic().equals(message.topic()))
            .forEach(subscriber -> subscriber.listener().onMessage(source, message));
        return CompletableFuture.completedFuture(null);
    }

    static DDRemoteDamSessionInfo session() {
        return new DDRemoteDamSessionInfo("test", "test", UUID.randomUUID().toString());
    }
}
