/*
 * Shares a local project under the given name and optional description as a background job. After
 * the base job's token check, perform asks the project manager to share the project and returns
 * the created shared project.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import com.renritor.datadam.share.api.model.DDSharedProject;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectSyncPropertyTester;

/**
 * Job sharing a local project.
 */
public class DDProjectSharingJob extends DDProjectOperationJob<DDSharedProject> {

    private final DBPProject project;
    /**
     * name and description are passed unchanged to shareProject, and description may be null.
     */
    private final String name;
    private final String description;

    public DDProjectSharingJob(
        @NotNull DBPProject project,
        @NotNull String name,
        @Nullable String description
    ) {
        super(
            DDTrackingUIMessages.project_sync_share_job,
            DDTrackingUIMessages.project_sync_share_failed
        );
        this.project = project;
        this.name = name;
        this.description = description;
    }

    @Override
    protected DDSharedProject perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        try {
            return manager.shareProject(project, name, description);
        } finally {
            // Fired in finally so listeners re-evaluate the share state even when shareProject
            // throws.
            DDProjectSyncPropertyTester.firePropertyChange();
        }
    }
}
