/*
 * Updates the name and optional description of an already shared project in the background, after
 * the base job's token check. It returns the shared project exactly as the project manager gives
 * it back.
 */
package org.renranex.dbeaver.ui.datadam.project.job;

import com.renritor.datadam.share.api.model.DDSharedProject;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * Job оновлення метаданих спільного проєкта.
 */
public class DDProjectUpdateJob extends DDProjectOperationJob<DDSharedProject> {

    private final DDSharedProject project;
    private final String name;
    private final String description;

    public DDProjectUpdateJob(
        @NotNull DDSharedProject project,
        @NotNull String name,
        @Nullable String description
    ) {
        super(
            DDTrackingUIMessages.project_edit_job,
            DDTrackingUIMessages.project_edit_failed
        );
        this.project = project;
        this.name = name;
        this.description = description;
    }

    @Override
    protected DDSharedProject perform(DBRProgressMonitor monitor) throws DBException {
        var manager = uiManager.getProjectManager();
        // Unlike the other project jobs, this one fires no property change, after either success
        // or failure.
        return manager.updateProject(project, name, description);
    }
}
