package com.renritor.datadam.dam.remote.api.transport;

/**
 * Handle that cancels an observer subscription.
 */
@FunctionalInterface
public interface DDRemoteDamSubscription extends AutoCloseable {
    /**
     * Narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
