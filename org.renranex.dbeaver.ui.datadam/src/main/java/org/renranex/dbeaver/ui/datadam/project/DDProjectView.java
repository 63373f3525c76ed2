/*
 * Immutable row in the desktop projects view that pairs an optional local project with an optional
 * remote project, plus the last synced revision and sync status when known.
 */
package org.renranex.dbeaver.ui.datadam.project;

import com.renritor.datadam.share.api.model.DDSharedProject;

import java.time.LocalDateTime;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;

public record DDProjectView(
    @NotNull String name,
    @Nullable String description,
    @Nullable DBPProject localProject,
    @Nullable DDSharedProject remoteProject,
    @Nullable LocalDateTime lastSyncedRevision,
    @Nullable ProjectStatus status
) {
}
