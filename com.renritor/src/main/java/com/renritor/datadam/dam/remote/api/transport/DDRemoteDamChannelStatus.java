package com.renritor.datadam.dam.remote.api.transport;

import com.renritor.datadam.dam.remote.api.model.DDRemoteDamSessionInfo;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

import java.util.Objects;

/**
 * Immutable snapshot of one Remote DAM channel.
 *
 * @param session session information, present only when the channel is connected
 */
public record DDRemoteDamChannelStatus(
    @NotNull DDRemoteDamChannelState state,
    @Nullable DDRemoteDamSessionInfo session
) {
    public DDRemoteDamChannelStatus {
        Objects.requireNonNull(state);
        // Session presence must match CONNECTED exactly. A connected status without a session, or
        // any other state with one, is rejected.
        if ((state == DDRemoteDamChannelState.CONNECTED) != (session != null)) {
            throw new IllegalArgumentException(
                "Only a connected channel has session information"
            );
        }
    }

    /**
     * Only CONNECTED is ready; CONNECTING is not.
     */
    public boolean isReady() {
        return state == DDRemoteDamChannelState.CONNECTED;
    }
}
