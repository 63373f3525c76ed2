/*
 * Immutable handshake request with deployment, instance, product and version strings; the compact
 * constructor rejects any null or blank field with IllegalArgumentException through the shared
 * text check.
 */
package com.renritor.datadam.dam.remote.api.model;

public record DDRemoteDamHandshakeRequest(
    String appDeploymentId,
    String appInstanceId,
    String product,
    String version
) {
    public DDRemoteDamHandshakeRequest {
        DDRemoteDamMessage.requireText(appDeploymentId, "appDeploymentId");
        DDRemoteDamMessage.requireText(appInstanceId, "appInstanceId");
        DDRemoteDamMessage.requireText(product, "product");
        DDRemoteDamMessage.requireText(version, "version");
    }
}
