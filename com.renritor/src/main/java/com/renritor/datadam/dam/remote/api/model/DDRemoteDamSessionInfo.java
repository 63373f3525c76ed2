/*
 * Session ids without product and version: the deployment, instance and DAM session ids, each of
 * which must be non-null and non-blank when built.
 */
package com.renritor.datadam.dam.remote.api.model;

public record DDRemoteDamSessionInfo(
    String appDeploymentId,
    String appInstanceId,
    String damSessionId
) {
    public DDRemoteDamSessionInfo {
        DDRemoteDamMessage.requireText(appDeploymentId, "appDeploymentId");
        DDRemoteDamMessage.requireText(appInstanceId, "appInstanceId");
        DDRemoteDamMessage.requireText(damSessionId, "damSessionId");
    }
}
