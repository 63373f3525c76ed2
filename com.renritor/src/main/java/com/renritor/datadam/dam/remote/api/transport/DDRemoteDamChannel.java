package com.renritor.datadam.dam.remote.api.transport;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import org.renranex.code.NotNull;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Logical Remote DAM channel.
 */
public interface DDRemoteDamChannel extends AutoCloseable {
    /**
     * Returns the current connection state and session information.
     */
    @NotNull
    DDRemoteDamChannelStatus getStatus();

    /**
     * Subscribes to channel status changes.
     */
    @NotNull
    DDRemoteDamSubscription observeState(@NotNull Consumer<DDRemoteDamChannelStatus> listener);

    /**
     * Sends one message. The returned stage reports how the send ended.
     */
    @NotNull
    CompletionStage<Void> send(@NotNull DDRemoteDamMessage message);

    /**
     * Delivers messages of the given type to the listener until the returned subscription is
     * closed.
     */
    @NotNull
    DDRemoteDamSubscription subscribe(@NotNull String type, @NotNull DDRemoteDamMessageListener listener);

    /**
     * Registers a listener for remote session connect and disconnect events.
     */
    @NotNull
    DDRemoteDamSubscription addSessionListener(@NotNull DDRemoteDamSessionListener listener);

    /**
     * Narrowed to throw no checked exception, so callers need no catch.
     */
    @Override
    void close();
}
