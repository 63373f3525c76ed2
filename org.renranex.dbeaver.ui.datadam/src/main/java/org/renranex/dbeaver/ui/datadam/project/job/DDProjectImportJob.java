/*
 * Imports a shared remote project into the workspace as a background job and returns the resulting
 * local project as the operation result, after the base job's token check.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import com.renritor.datadam.share.api.model.DDSharedProject;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectSyncPropertyTester;

/**
 * Job імпорту спільного проєкту у робоче середовище.
 */
public class DDProjectImportJob extends DDProjectOperationJob<DBPProject> {

    private final DDSharedProject remoteProject;

    public DDProjectImportJob(@NotNull DDSharedProject remoteProject) {
        super(
            DDTrackingUIMessages.project_sync_import_job,
            DDTrackingUIMessages.project_sync_import_failed
        );
        this.remoteProject = remoteProject;
    }

    @Override
    protected DBPProject perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        var imported = manager.importProject(remoteProject);
        // The property change fires only after a successful import. When importProject throws,
        // this line is skipped, unlike the jobs that fire it in a finally block.
        DDProjectSyncPropertyTester.firePropertyChange();
        return imported;
    }
}
