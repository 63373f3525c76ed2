/*
 * Synchronizes a local project with its shared counterpart in the background. perform hands the
 * work to the project manager and returns its SyncResult, whose status the update handler checks
 * to choose between a success message, the conflict dialog and an error.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectSyncPropertyTester;

/**
 * Job для синхронізації локального проєкта зі спільним.
 */
public class DDProjectSynchronizationJob extends DDProjectOperationJob<DDProjectManager.SyncResult> {

    private final DBPProject project;

    public DDProjectSynchronizationJob(@NotNull DBPProject project) {
        super(
            DDTrackingUIMessages.project_sync_update_job,
            DDTrackingUIMessages.project_sync_update_failed
        );
        this.project = project;
    }

    @Override
    protected DDProjectManager.SyncResult perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        try {
            return manager.synchronizeProject(project);
        } finally {
            // Runs in finally so that a property change is fired whether or not synchronizeProject
            // throws.
            DDProjectSyncPropertyTester.firePropertyChange();
        }
    }
}
