/*
 * Defines what an endpoint needs: a subscription that delivers messages and disconnects,
 * asynchronous sends, and a hook that decides where inbound handlers run.
 */
package com.renritor.messaging.requestreply;

import java.util.UUID;
import java.util.concurrent.CompletionStage;

/** Transport used by request/reply endpoints. */
public interface MessagingRequestReplyTransport<P> {
    interface Listener<P> {
        void onMessage(MessagingRequestReplyMessage<P> message);

        void onDisconnect();
    }

    MessagingSubscription subscribe(UUID endpointId, Listener<P> listener)
            throws MessagingRequestReplyException;

    CompletionStage<Void> send(MessagingRequestReplyMessage<P> message);

    /** Runs the request inline by default. */
    default void executeRequest(Runnable request) {
        request.run();
    }
}
