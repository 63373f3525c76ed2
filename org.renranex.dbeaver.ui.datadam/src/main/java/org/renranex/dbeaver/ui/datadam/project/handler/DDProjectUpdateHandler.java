/*
 * Handles the update command by running a DDProjectSynchronizationJob for the selected project and
 * reacting to its result on the UI thread. An up-to-date result shows a success message, and a
 * conflict opens the conflict dialog and applies the chosen option through the UI manager. Any
 * other status is reported as an error.
 */
package org.renranex.dbeaver.ui.datadam.project.handler;

import org.eclipse.core.commands.ExecutionEvent;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectConflictDialog;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectSynchronizationJob;

/**
 * Обробник команди оновлення шаред-проєкта.
 */
public class DDProjectUpdateHandler extends DDProjectHandler<DDProjectSynchronizationJob> {

    @Override
    @Nullable
    protected DDProjectSynchronizationJob createJob(ExecutionEvent event, DBPProject project) {
        return new DDProjectSynchronizationJob(project);
    }

    @Override
    protected void onSuccess(@NotNull DDProjectSynchronizationJob job) {
        var result = job.getOperationResult();
        // getOperationResult can be null, and then no message is shown at all.
        if (result == null) {
            return;
        }
        switch (result.status()) {
            case UP_TO_DATE -> showMessage(DDTrackingUIMessages.project_sync_update_success);
            case CONFLICT -> resolveConflict(result.project());
            // Any status other than UP_TO_DATE or CONFLICT is treated as a failure, and the status
            // name goes into the exception text.
            default -> showError(
                DDTrackingUIMessages.project_sync_update_failed,
                new DBException("Project synchronization ended with status: " + result.status())
            );
        }
    }

    private void resolveConflict(DBPProject project) {
        try {
            var choice = uiManager.openConflictDialog(UIUtils.getActiveWorkbenchShell(), project);
            // A null choice ends the method without applying anything or showing a message.
            if (choice == null) {
                return;
            }
            var result = uiManager.applyConflictChoice(project, choice);
            // Only the first failure is reported; any further failures in the list are not shown.
            if (!result.failures().isEmpty()) {
                var error = result.failures().get(0).error();
                showError(error.getMessage(), new DBException(error.getMessage(), error.getException()));
                return;
            }
            // The unbind message needs a result that was not canceled. Otherwise a success message
            // appears only if some result is a SyncResult with UP_TO_DATE status, so every other
            // outcome ends silently.
            if (choice == DDProjectConflictDialog.Choice.UNBIND && !result.canceled()) {
                showMessage(DDTrackingUIMessages.project_sync_unbind_success);
            } else if (result.results().stream()
                .anyMatch(value -> value instanceof DDProjectManager.SyncResult sync
                    && sync.status() == ProjectStatus.UP_TO_DATE)) {
                showMessage(DDTrackingUIMessages.project_sync_update_success);
            }
        } catch (DBException e) {
            // Catches a DBException from either opening the dialog or applying the choice, and
            // reports both under the revisions-failed message.
            showError(DDTrackingUIMessages.project_sync_revisions_failed, e);
        }
    }
}
