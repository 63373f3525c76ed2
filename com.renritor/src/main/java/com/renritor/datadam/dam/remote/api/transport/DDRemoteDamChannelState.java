package com.renritor.datadam.dam.remote.api.transport;

/**
 * Connection state of a Remote DAM channel.
 */
public enum DDRemoteDamChannelState {
    DISCONNECTED,
    CONNECTING,
    /**
     * The only state whose status carries session information.
     */
    CONNECTED,
    CLOSED
}
