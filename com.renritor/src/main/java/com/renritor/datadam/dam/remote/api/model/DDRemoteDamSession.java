/*
 * Full session record joining the handshake request fields with the returned DAM session id; each
 * of the five strings must be non-blank, or construction throws IllegalArgumentException.
 */
package com.renritor.datadam.dam.remote.api.model;

public record DDRemoteDamSession(
    String appDeploymentId,
    String appInstanceId,
    String damSessionId,
    String product,
    String version
) {
    public DDRemoteDamSession {
        DDRemoteDamMessage.requireText(appDeploymentId, "appDeploymentId");
        DDRemoteDamMessage.requireText(appInstanceId, "appInstanceId");
        DDRemoteDamMessage.requireText(damSessionId, "damSessionId");
        DDRemoteDamMessage.requireText(product, "product");
        DDRemoteDamMessage.requireText(version, "version");
    }
}
