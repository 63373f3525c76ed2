package com.renritor.datadam.dam.remote.api.transport;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamMessage;
import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import org.renranex.code.NotNull;

/**
 * Observes messages delivered to one subscribed Remote DAM channel message
 * type together with the session they came from.
 */
@FunctionalInterface
public interface DDRemoteDamMessageListener {
    /**
     * @param source session that produced the message
     * @param message received message envelope
     */
    void onMessage(@NotNull DDRemoteDamSessionInfo source, @NotNull DDRemoteDamMessage message);
}
