/*
 * Unbinds a local project from its shared project in the background and returns that same project
 * as the operation result.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectSyncPropertyTester;

/**
 * Job розз'єднання локального проєкта зі спільним.
 */
public class DDProjectUnbindJob extends DDProjectOperationJob<DBPProject> {

    private final DBPProject project;

    public DDProjectUnbindJob(@NotNull DBPProject project) {
        super(
            DDTrackingUIMessages.project_sync_unbind_job,
            DDTrackingUIMessages.project_sync_unbind_failed
        );
        this.project = project;
    }

    @Override
    protected boolean canRun(DBRProgressMonitor monitor) {
        return !monitor.isCanceled();
    }

    @Override
    protected DBPProject perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        manager.unbindProject(project);
        // Fired only after unbindProject returns normally; an exception skips it.
        DDProjectSyncPropertyTester.firePropertyChange();
        return project;
    }
}
