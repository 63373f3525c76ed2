/*
 * Handshake reply holding the DAM session id, which must be non-null and non-blank.
 */
package com.renritor.datadam.dam.remote.api.model;

public record DDRemoteDamHandshakeResponse(String damSessionId) {
    public DDRemoteDamHandshakeResponse {
        DDRemoteDamMessage.requireText(damSessionId, "damSessionId");
    }
}
