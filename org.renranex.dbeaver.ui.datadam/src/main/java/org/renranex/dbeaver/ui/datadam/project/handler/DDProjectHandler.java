/*
 * Runs a shared-project command as a background job. execute checks that the UI manager is ready,
 * finds the project from the current selection and active part, asks the subclass for a job and
 * schedules it. A listener attached before scheduling switches to the UI thread when the job
 * finishes. There it calls onSuccess for an OK result and shows an error dialog for an ERROR
 * result, while cancel, warning or info results give no feedback. Subclasses supply createJob and
 * onSuccess and can reuse showMessage and showError, which share one dialog title.
 */
package org.renranex.dbeaver.ui.datadam.project.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.ui.handlers.HandlerUtil;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;
import org.renranex.dbeaver.ui.navigator.NavigatorUtils;

/**
 * Base class for DD project handlers.
 */
abstract class DDProjectHandler<J extends Job> extends AbstractHandler {

    protected final DDProjectUIManager uiManager = DDProjectUIManager.getInstance();

    @Override
    public Object execute(ExecutionEvent event) {
        // When the manager is not ready, no job is created and the handler returns null, as every
        // other path does.
        if (!uiManager.isDDReady()) {
            return null;
        }

        var selection = HandlerUtil.getCurrentSelection(event);
        DBPProject project = NavigatorUtils.getSelectedProject(selection, HandlerUtil.getActivePart(event));
        if (project != null) {
            var job = createJob(event, project);
            // createJob may return null, for example when the user declines a confirmation, and
            // then nothing is scheduled.
            if (job != null) {
                scheduleJob(job);
            }
        }
        return null;
    }

    @Nullable
    protected abstract J createJob(ExecutionEvent event, DBPProject project);

    /**
     * Operation success callback.
     *
     * @param job DD project operation
     */
    protected abstract void onSuccess(@NotNull J job);

    /**
     * Показати інформаційне повідомлення.
     *
     * @param message текст повідомлення
     */
    protected void showMessage(@NotNull String message) {
        DBWorkbench.getPlatformUI().showMessageBox(DDTrackingUIMessages.project_sync_title, message, false);
    }

    /**
     * Показати помилку.
     *
     * @param message текст помилки
     * @param error   вихідна помилка
     */
    protected void showError(@NotNull String message, @Nullable Throwable error) {
        DBWorkbench.getPlatformUI().showError(DDTrackingUIMessages.project_sync_title, message, error);
    }

    private void scheduleJob(J job) {
        // The listener is registered before schedule() so that the done notification cannot be
        // missed, even if the job finishes at once.
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // done may be called off the UI thread, so asyncExec moves onSuccess and the
                // dialogs onto the UI thread.
                UIUtils.asyncExec(() -> {
                    IStatus status = event.getResult();
                    if (status.isOK()) {
                        onSuccess(job);
                    } else if (status.getSeverity() == IStatus.ERROR) {
                        // The status message is used as the dialog text and is also wrapped in a
                        // DBException that carries the status exception as its cause.
                        showError(status.getMessage(), new DBException(status.getMessage(), status.getException()));
                    }
                });
            }
        });
        job.schedule();
    }
}
