/*
 * Applies a chosen conflict resolution to a local project in the background. perform asks the
 * project manager to resolve the conflict with the given strategy and wraps the returned status in
 * a SyncResult for the same project. The base job's token check runs first, and a property change
 * is fired whether resolution succeeds or throws.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.ConflictResolution;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectSyncPropertyTester;

/**
 * Job для застосування стратегії розв'язування конфлікту.
 */
public class DDProjectConflictResolutionJob extends DDProjectOperationJob<DDProjectManager.SyncResult> {

    private final DBPProject project;
    private final ConflictResolution resolution;

    public DDProjectConflictResolutionJob(
        @NotNull DBPProject project,
        @NotNull ConflictResolution resolution
    ) {
        super(
            DDTrackingUIMessages.project_sync_resolve_job,
            DDTrackingUIMessages.project_sync_resolve_failed
        );
        this.project = project;
        this.resolution = resolution;
    }

    @Override
    protected DDProjectManager.SyncResult perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        try {
            var status = manager.resolveConflict(project, resolution);
            return new DDProjectManager.SyncResult(project, status);
        } finally {
            // Firing in finally lets property testers re-evaluate the project state even when
            // resolveConflict throws.
            DDProjectSyncPropertyTester.firePropertyChange();
        }
    }
}
