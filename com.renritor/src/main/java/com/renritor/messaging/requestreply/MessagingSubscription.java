package com.renritor.messaging.requestreply;

/** Handle that ends a subscription or registration when closed. */
@FunctionalInterface
public interface MessagingSubscription extends AutoCloseable {
    /**
     * Declares no checked exception, so a registration can be closed without handling one.
     */
    @Override
    void close();
}
