/*
 * Coordinates DataDam project work for the desktop UI through a lazily created singleton that
 * holds a project manager. The manager is rebuilt each time the access service reports a key
 * bundle change, and it is null while no bundle exists. loadProjectViews merges the local and
 * remote project lists, running one job per bound local project to work out its sync status. The
 * operation methods (sync, conflict resolution, import, unbind, share, update) all go through
 * runJobs, which schedules the jobs in a JobGroup inside a progress dialog and folds their
 * statuses into a ProjectJobBatchResult. Conflicts take two calls: openConflictDialog returns the
 * user's choice, and applyConflictChoice carries it out.
 */
package org.renranex.dbeaver.ui.datadam.project;

import com.renritor.datadam.share.api.model.DDSharedProject;

import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobGroup;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.project.ConflictResolution;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.runtime.DBRRunnableWithResult;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.DDDesktopTokenUIManager;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectConflictResolutionJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectImportJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectOperationJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectSharingJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectSynchronizationJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectUnbindJob;
import org.renranex.dbeaver.ui.datadam.project.job.DDProjectUpdateJob;

/**
 * Entry point for the DataDam desktop UI project features.
 */
public class DDProjectUIManager {

    /**
     * Upper bound on concurrent view-loading jobs; with 2 bound projects the group gets min(4, 2)
     * = 2 threads.
     */
    private static final int VIEW_LOAD_THREADS = 4;

    /**
     * Only read and written inside the synchronized getInstance, so concurrent first calls create
     * a single instance.
     */
    private static DDProjectUIManager instance;

    private final DDDesktopAccessService accessService = DDDesktopAccessService.getInstance();

    /**
     * Volatile because the key bundle listener may replace it while UI and job threads read it;
     * null means no encryption keys are available.
     */
    private volatile DDProjectManager projectManager;

    private DDProjectUIManager() {
        // The listener is registered before the first update, so a bundle change that arrives
        // during construction still triggers a refresh.
        accessService.addKeyBundleListener(this::updateProjectManager);
        updateProjectManager();
    }

    public static synchronized DDProjectUIManager getInstance() {
        if (instance == null) {
            instance = new DDProjectUIManager();
        }
        return instance;
    }

    public boolean isDDReady() {
        return projectManager != null;
    }

    public DDProjectManager getProjectManager() throws DBException {
        // Read into a local once, so the null check and the return see the same value even if the
        // listener swaps the field in between.
        DDProjectManager manager = projectManager;
        if (manager == null) {
            throw new DBException("Import encryption keys for the current DataDam account in Preferences > DataDam > Projects");
        }
        return manager;
    }

    private void updateProjectManager() {
        DDKeyBundle bundle = accessService.getKeyBundle();
        // A null bundle clears the manager, after which isDDReady reports false and
        // getProjectManager throws.
        projectManager = bundle == null ? null : DDProjectManager.getInstance(bundle);
        // Fired on every update, including when the manager becomes null.
        DDProjectSyncPropertyTester.firePropertyChange();
    }

    /**
     * Loads the merged local and remote project state used by the desktop projects view.
     *
     * <p>
     *     Any project that fails to load aborts the whole load with its error.
     * </p>
     */
    public List<DDProjectView> loadProjectViews(@NotNull DBRProgressMonitor monitor) throws DBException {
        // At this and every later cancellation checkpoint the method returns an empty list rather
        // than partial views.
        if (monitor.isCanceled()) {
            return List.of();
        }

        DDProjectManager manager = getProjectManager();

        // Insertion order keeps the server order for the remote-only entries appended at the end;
        // a duplicate id keeps its first position but the later project.
        Map<UUID, DDSharedProject> remoteProjects = new LinkedHashMap<>();
        for (DDSharedProject remote : manager.getRemoteProjects()) {
            remoteProjects.put(remote.id(), remote);
        }

        List<ProjectViewJob> jobs = new ArrayList<>();
        for (DDProjectManager.LocalProjectInfo local : manager.getLocalProjects()) {
            if (monitor.isCanceled()) {
                return List.of();
            }
            // Local projects not bound to any remote project are left out here;
            // getNotDatadamLocalProjects returns exactly these.
            if (local.remoteProjectId() == null) {
                continue;
            }

            // Removing the match stops a bound remote project from also being listed as
            // NOT_ON_DEVICE; remote is null if the bound id is not on the server, or if an earlier
            // local project already took it.
            DDSharedProject remote = remoteProjects.remove(local.remoteProjectId());
            jobs.add(new ProjectViewJob(manager, local, remote));
        }

        if (monitor.isCanceled()) {
            return List.of();
        }

        if (!jobs.isEmpty()) {
            // The job count is passed as the group's seed count, and the thread count is capped at
            // VIEW_LOAD_THREADS.
            JobGroup group = createJobGroup(
                DDTrackingUIMessages.project_sync_import_list_job,
                Math.min(VIEW_LOAD_THREADS, jobs.size()),
                jobs.size()
            );
            for (ProjectViewJob job : jobs) {
                job.setJobGroup(group);
                job.setSystem(true);
                job.schedule();
            }
            // True means the user canceled or the thread was interrupted; in both cases the group
            // has already been canceled and waited on.
            if (joinJobs(group, monitor)) {
                return List.of();
            }
        }

        List<DDProjectView> views = new ArrayList<>();
        // Walks the jobs in local-project order, so views follow getLocalProjects order and the
        // remote-only entries come after them.
        for (ProjectViewJob job : jobs) {
            if (monitor.isCanceled()) {
                return List.of();
            }
            IStatus status = job.getResult();
            // A null result means the job never finished, for example because the group was
            // canceled before it started.
            if (status == null || status.matches(IStatus.CANCEL)) {
                return List.of();
            }
            if (status.getSeverity() == IStatus.ERROR) {
                // The first error in list order aborts the whole load with that job's message and
                // cause, and the views built so far are discarded.
                throw new DBException(status.getMessage(), status.getException());
            }
            views.add(job.view);
        }
        for (DDSharedProject remote : remoteProjects.values()) {
            if (monitor.isCanceled()) {
                return List.of();
            }
            // Remote-only entries have no local project and no synced revision.
            views.add(new DDProjectView(remote.name(), remote.description(), null, remote, null, ProjectStatus.NOT_ON_DEVICE));
        }
        return monitor.isCanceled() ? List.of() : views;
    }

    /**
     * Builds one view off the UI thread; view is written by the job and read only after the group
     * has been joined.
     */
    private class ProjectViewJob extends AbstractJob {
        private final DDProjectManager manager;
        private final DDProjectManager.LocalProjectInfo local;
        private final DDSharedProject remote;
        private DDProjectView view;

        private ProjectViewJob(
            DDProjectManager manager,
            DDProjectManager.LocalProjectInfo local,
            DDSharedProject remote
        ) {
            super(local.project().getName());
            this.manager = manager;
            this.local = local;
            this.remote = remote;
        }

        @Override
        protected IStatus run(@NotNull DBRProgressMonitor monitor) {
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            DBPProject project = local.project();
            try {
                // An unmatched local project is MISSING_ON_SERVER without asking the manager;
                // otherwise the manager computes the status, which may throw.
                ProjectStatus status = remote == null ? ProjectStatus.MISSING_ON_SERVER : manager.calculateSyncStatus(project);
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                // The description comes from the server when a remote exists, else from the local
                // project.
                view = new DDProjectView(
                    project.getName(),
                    remote == null ? project.getDescription() : remote.description(),
                    project,
                    remote,
                    local.lastSyncedRevision(),
                    status
                );
                return Status.OK_STATUS;
            } catch (DBException e) {
                // The error status carries the exception, which loadProjectViews rethrows as the
                // cause of a DBException.
                return Status.error("Could not load DataDam project '" + project.getName() + "'", e);
            }
        }
    }

    /**
     * Throws when no keys are loaded, like every method that goes through getProjectManager.
     */
    public List<DBPProject> getNotDatadamLocalProjects() throws DBException {
        return getProjectManager().getLocalProjects().stream()
            .filter(info -> info.remoteProjectId() == null)
            .map(DDProjectManager.LocalProjectInfo::project)
            .toList();
    }

    public ProjectStatus calculateStatus(@NotNull DBPProject project) throws DBException {
        return getProjectManager().calculateSyncStatus(project);
    }

    @NotNull
    public ProjectJobBatchResult<DDProjectManager.SyncResult> synchronizeProjects(@NotNull List<DBPProject> projects) {
        List<DDProjectSynchronizationJob> jobs = projects.stream()
            .map(DDProjectSynchronizationJob::new)
            .toList();
        // A maxThreads of 0 gives the JobGroup no thread limit, so all selected projects sync
        // concurrently.
        return runJobs(
            DDTrackingUIMessages.project_sync_update_job,
            jobs,
            projects.stream().map(DBPProject::getName).toList(),
            0
        );
    }

    @NotNull
    public ProjectJobBatchResult<DDProjectManager.SyncResult> resolveConflict(
        @NotNull DBPProject project,
        @NotNull ConflictResolution resolution
    ) {
        DDProjectConflictResolutionJob job = new DDProjectConflictResolutionJob(project, resolution);
        return runJobs(
            DDTrackingUIMessages.project_sync_resolve_job,
            List.of(job),
            List.of(project.getName()),
            0
        );
    }

    /**
     * Returns null when the token is not ready, the load is canceled, the dialog is dismissed, or
     * an unbind is not confirmed.
     */
    public @Nullable DDProjectConflictDialog.Choice openConflictDialog(
        @NotNull Shell shell,
        @NotNull DBPProject project
    ) throws DBException {
        DBRRunnableWithResult<ConflictDetails> loader = new DBRRunnableWithResult<>() {
            @Override
            public void run(@NotNull DBRProgressMonitor monitor) throws InvocationTargetException {
                monitor.beginTask(DDTrackingUIMessages.project_sync_revisions_job, 1);
                try {
                    // Returning without setting result leaves getResult null, so the method
                    // returns null without opening the dialog.
                    if (!DDDesktopTokenUIManager.getInstance().ensureTokenReady(monitor)) {
                        return;
                    }
                    DDProjectManager manager = getProjectManager();
                    // Revisions are requested starting from the last synced revision, with a null
                    // upper bound.
                    LocalDateTime startTime = manager.getLocalProject(project).lastSyncedRevision();
                    DDProjectManager.ProjectRevisions revisions = manager.getProjectRevisions(project, startTime, null);
                    if (!monitor.isCanceled()) {
                        result = new ConflictDetails(project, revisions);
                    }
                } catch (DBException e) {
                    // Wrapped because run may only throw InvocationTargetException; it is
                    // unwrapped again into a DBException below.
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };

        try {
            UIUtils.runInProgressDialog(loader);
        } catch (InvocationTargetException e) {
            throw new DBException(DDTrackingUIMessages.project_sync_revisions_failed, e.getTargetException());
        }

        ConflictDetails details = loader.getResult();
        if (details == null) {
            return null;
        }

        // Button codes CLIENT_ID+1 to +3 map to the three choices; any other code, such as a
        // cancel or close, yields null.
        DDProjectConflictDialog.Choice choice = switch (new DDProjectConflictDialog(shell, details).open()) {
            case IDialogConstants.CLIENT_ID + 1 -> DDProjectConflictDialog.Choice.USE_LOCAL;
            case IDialogConstants.CLIENT_ID + 2 -> DDProjectConflictDialog.Choice.USE_SERVER;
            case IDialogConstants.CLIENT_ID + 3 -> DDProjectConflictDialog.Choice.UNBIND;
            default -> null;
        };

        // Unbind needs a second confirmation; declining it is treated the same as dismissing the
        // dialog.
        if (choice == DDProjectConflictDialog.Choice.UNBIND) {
            String title = DDTrackingUIMessages.project_sync_unbind_confirm_title;
            String message = NLS.bind(DDTrackingUIMessages.project_sync_unbind_confirm_message, project.getName());
            if (!UIUtils.confirmAction(shell, title, message)) {
                return null;
            }
        }
        return choice;
    }

    public @NotNull ProjectJobBatchResult<?> applyConflictChoice(
        @NotNull DBPProject project,
        @NotNull DDProjectConflictDialog.Choice choice
    ) {
        // The switch is exhaustive over Choice; unbinding reuses the batch path with a single
        // project.
        return switch (choice) {
            case USE_LOCAL -> resolveConflict(project, ConflictResolution.USE_LOCAL_VERSION);
            case USE_SERVER -> resolveConflict(project, ConflictResolution.USE_SERVER_VERSION);
            case UNBIND -> unbindProjects(List.of(project));
        };
    }

    public record ConflictDetails(@NotNull DBPProject project, @NotNull DDProjectManager.ProjectRevisions revisions) {}

    @NotNull
    public ProjectJobBatchResult<DBPProject> importProjects(@NotNull List<DDSharedProject> projects) {
        List<DDProjectImportJob> jobs = projects.stream().map(DDProjectImportJob::new).toList();
        // maxThreads 1 makes the import jobs run one at a time.
        return runJobs(
            DDTrackingUIMessages.project_sync_import_job,
            jobs,
            projects.stream().map(DDSharedProject::name).toList(),
            1
        );
    }

    @NotNull
    public ProjectJobBatchResult<DBPProject> unbindProjects(@NotNull List<DBPProject> projects) {
        List<DDProjectUnbindJob> jobs = projects.stream().map(DDProjectUnbindJob::new).toList();
        return runJobs(
            DDTrackingUIMessages.project_sync_unbind_job,
            jobs,
            projects.stream().map(DBPProject::getName).toList(),
            0
        );
    }

    @NotNull
    public ProjectJobBatchResult<DDSharedProject> shareProject(
        @NotNull DBPProject project,
        @NotNull String name,
        @NotNull String description
    ) {
        DDProjectSharingJob job = new DDProjectSharingJob(project, name, description);
        return runJobs(
            DDTrackingUIMessages.project_sync_share_job,
            List.of(job),
            List.of(project.getName()),
            0
        );
    }

    @NotNull
    public ProjectJobBatchResult<DDSharedProject> updateProject(
        @NotNull DDSharedProject project,
        @NotNull String name,
        @NotNull String description
    ) {
        DDProjectUpdateJob job = new DDProjectUpdateJob(project, name, description);
        return runJobs(
            DDTrackingUIMessages.project_edit_job,
            List.of(job),
            List.of(project.name()),
            0
        );
    }

    /**
     * Pairs a project's display name with the status that failed it.
     */
    public record ProjectJobFailure(@NotNull String projectName, @NotNull IStatus error) {}

    /**
     * Aggregated result of a UI project job submission.
     *
     * @param results successful operation results
     * @param failures per-project errors collected during execution
     * @param canceled whether user cancellation interrupted parts of the batch
     */
    public record ProjectJobBatchResult<T>(
        @NotNull List<T> results,
        @NotNull List<ProjectJobFailure> failures,
        boolean canceled
    ) {
        public ProjectJobBatchResult {
            // Copies stop callers from changing the lists; List.copyOf rejects null elements,
            // which is why runJobs skips null operation results.
            results = List.copyOf(results);
            failures = List.copyOf(failures);
        }
    }

    /**
     * projectNames must line up index by index with jobs, since failures are labeled by position.
     */
    private <T, J extends DDProjectOperationJob<T>> ProjectJobBatchResult<T> runJobs(
        @NotNull String title,
        @NotNull List<J> jobs,
        @NotNull List<String> projectNames,
        int maxThreads
    ) {
        // An empty batch opens no progress dialog and reports nothing as canceled.
        if (jobs.isEmpty()) {
            return new ProjectJobBatchResult<>(List.of(), List.of(), false);
        }

        JobGroup group = createJobGroup(title, maxThreads, jobs.size());
        DBRRunnableWithResult<Boolean> runner = new DBRRunnableWithResult<>() {
            @Override
            public void run(@NotNull DBRProgressMonitor monitor) throws InterruptedException {
                // Preset to false so a completed run that was not canceled yields a non-null
                // result.
                result = false;
                monitor.beginTask(title, jobs.size());
                try {
                    for (Job job : jobs) {
                        job.setJobGroup(group);
                        job.setSystem(true);
                        job.schedule();
                    }
                    // joinJobs returns true on user cancellation or interruption, which seeds the
                    // canceled flag below.
                    result = joinJobs(group, monitor);
                } finally {
                    monitor.done();
                }
            }
        };

        IStatus executionError = null;
        try {
            UIUtils.runInProgressDialog(runner);
        } catch (InvocationTargetException e) {
            // If the dialog run fails, the group is canceled, and jobs that produced no status are
            // reported with this error.
            group.cancel();
            executionError = Status.error(title, e.getTargetException());
        }

        List<T> results = new ArrayList<>();
        List<ProjectJobFailure> failures = new ArrayList<>();
        boolean canceled = Boolean.TRUE.equals(runner.getResult());
        for (int i = 0; i < jobs.size(); i++) {
            J job = jobs.get(i);
            IStatus status = job.getResult();
            // A job with no status never finished: it is blamed on the execution error if there
            // was one, and otherwise counted as a cancellation.
            if (status == null) {
                if (executionError != null) {
                    failures.add(new ProjectJobFailure(projectNames.get(i), executionError));
                } else {
                    canceled = true;
                }
            } else if (status.getSeverity() == IStatus.ERROR) {
                failures.add(new ProjectJobFailure(projectNames.get(i), status));
            } else if (status.matches(IStatus.CANCEL)) {
                canceled = true;
            } else if (status.isOK()) {
                T value = job.getOperationResult();
                if (value != null) {
                    results.add(value);
                }
            }
        }
        return new ProjectJobBatchResult<>(results, failures, canceled);
    }

    private JobGroup createJobGroup(String title, int maxThreads, int jobCount) {
        // Failed jobs leave the rest of the group running; only a canceled job makes the group
        // cancel its remaining jobs.
        return new JobGroup(title, maxThreads, jobCount) {
            @Override
            protected boolean shouldCancel(IStatus result, int failedJobs, int canceledJobs) {
                return canceledJobs > 0;
            }
        };
    }

    /**
     * Returns true when the wait ended through cancellation or interruption, after the group has
     * been canceled and fully joined.
     */
    private boolean joinJobs(@NotNull JobGroup group, @NotNull DBRProgressMonitor monitor) {
        try {
            // Timeout 0 waits indefinitely; the nested monitor lets a cancel in the progress
            // dialog abort the wait with OperationCanceledException.
            group.join(0, monitor.getNestedMonitor());
            return monitor.isCanceled();
        } catch (OperationCanceledException e) {
            cancelAndJoin(group);
            return true;
        } catch (InterruptedException e) {
            cancelAndJoin(group);
            Thread.currentThread().interrupt();
            return true;
        }
    }

    /**
     * Waits until every job in the group has ended, so callers never read results from jobs that
     * are still running.
     */
    private void cancelAndJoin(@NotNull JobGroup group) {
        group.cancel();
        boolean interrupted = false;
        while (true) {
            try {
                group.join(0, null);
                break;
            } catch (InterruptedException e) {
                // Interrupts are only remembered during the loop and restored afterwards, so the
                // join is retried until it completes.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
