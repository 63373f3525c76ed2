package com.renritor.datadam.share.api.model;

import java.time.LocalDateTime;
import java.util.UUID;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

/**
 * A project shared through the DataDam service, as the service lists it.
 *
 * @param lastRevision time of the project's newest revision on the server, null before the first upload
 */
public record DDSharedProject(
    @NotNull UUID id,
    @NotNull String name,
    @Nullable String description,
    @Nullable LocalDateTime lastRevision
) {
}
