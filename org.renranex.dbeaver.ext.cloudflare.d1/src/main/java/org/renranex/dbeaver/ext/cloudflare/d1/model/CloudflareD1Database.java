/*
 * Immutable snapshot of one D1 database from the management API; the client requires a non-blank
 * id and name and leaves other fields null when absent.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;

public record CloudflareD1Database(
    @NotNull String id,
    @NotNull String name,
    @Nullable String createdAt,
    @Nullable String jurisdiction,
    @Nullable String version,
    @Nullable Long fileSize,
    @Nullable String runningInRegion,
    @Nullable CloudflareD1ConnectionAdapter.ReplicationMode readReplicationMode
) {
}
