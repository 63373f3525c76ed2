/*
 * Hooks DataDam tracking into workbench startup. On the first window initialization with
 * integration enabled, it registers a shutdown listener that stops tracking. It also schedules a
 * background job that loads the access service, creates the project UI manager and checks for a
 * ready token, which may prompt for sign-in again. Only then does tracking start; later windows do
 * nothing.
 */
package org.renranex.dbeaver.ui.datadam;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.tracking.DDDesktopTrackingService;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.ui.IWorkbenchWindowInitializer;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;

/**
 * Starts DataDam tracking when the first workbench window is initialized.
 */
public class DDTrackingInitializer implements IWorkbenchWindowInitializer {
    private static final Log log = Log.getLog(DDTrackingInitializer.class);
    /**
     * A process-wide once flag. compareAndSet lets only one caller pass, even if windows
     * initialize concurrently.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    @Override
    public void initializeWorkbenchWindow(IWorkbenchWindowConfigurer configurer) {
        // When integration is disabled, || short-circuits before compareAndSet, so the flag stays
        // unset.
        if (!DDProductConfig.isIntegrationEnabled() || !INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener() {
            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced) {
                try {
                    DDDesktopTrackingService.getInstance().stop();
                } catch (DBException e) {
                    log.debug("DataDam tracking stop failed", e);
                    DDDesktopTrackingService.getInstance().reset();
                }
                // Returning true never vetoes shutdown, whether or not the stop succeeded.
                return true;
            }

            @Override
            public void postShutdown(IWorkbench workbench) {
                // Nothing to do after shutdown.
            }
        });

        AbstractJob startJob = new AbstractJob("DataDam tracking start") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                try {
                    DDDesktopAccessService.getInstance().load();
                    // The return value is ignored; the call only makes sure the project UI manager
                    // singleton exists before tracking starts.
                    DDProjectUIManager.getInstance();
                    // A false result, for example when the user declines to sign in again, ends
                    // the job as cancelled without starting tracking.
                    if (!DDDesktopTokenUIManager.getInstance().ensureTokenReady(monitor)) {
                        return Status.CANCEL_STATUS;
                    }
                    DDDesktopTrackingService.getInstance().start();
                } catch (DBException e) {
                    log.debug("DataDam tracking start failed", e);
                    // A failed load, token check or start is only logged, and the job reports
                    // cancel instead of an error.
                    return Status.CANCEL_STATUS;
                }
                return Status.OK_STATUS;
            }
        };
        startJob.setSystem(true);
        startJob.schedule();
    }

}
