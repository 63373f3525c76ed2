package com.renritor.datadam.dam.remote.api.transport;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import org.renranex.code.NotNull;

/**
 * Observes remote session connect and disconnect events.
 */
public interface DDRemoteDamSessionListener {
    /**
     * Called when a remote session is connected.
     */
    void onConnected(@NotNull DDRemoteDamSessionInfo session);

    /**
     * Called when a remote session is disconnected.
     */
    void onDisconnected(@NotNull DDRemoteDamSessionInfo session);
}
