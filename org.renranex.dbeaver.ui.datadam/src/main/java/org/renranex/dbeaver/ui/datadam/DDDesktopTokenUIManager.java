/*
 * Gates DataDam desktop work on a usable token. ensureTokenReady stops early when the monitor is
 * cancelled or integration is off, and loads the shared access service while it is still unloaded.
 * For an expired token it asks the user on the UI thread before signing in again. It reports true
 * only when the access service ends in the signed-in state and the monitor was not cancelled.
 */
package org.renranex.dbeaver.ui.datadam;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ui.datadam.DDProductConfig;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.runtime.RunnableWithResult;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * UI-side access to desktop token lifecycle.
 */
public class DDDesktopTokenUIManager {
    private static final DDDesktopTokenUIManager INSTANCE = new DDDesktopTokenUIManager();

    private final DDDesktopAccessService accessService;

    private DDDesktopTokenUIManager() {
        this.accessService = DDDesktopAccessService.getInstance();
    }

    public static DDDesktopTokenUIManager getInstance() {
        return INSTANCE;
    }

    /**
     * The confirmation goes through syncExec, so this can run on a worker thread, and signIn gets
     * the same monitor. A signed-out status skips the prompt and falls through to the final check.
     */
    public boolean ensureTokenReady(@NotNull DBRProgressMonitor monitor) throws DBException {
        if (monitor.isCanceled() || !DDProductConfig.isIntegrationEnabled()) {
            return false;
        }

        DDDesktopAccessService.Status status = accessService.getStatus();
        if (status == DDDesktopAccessService.Status.UNLOADED) {
            accessService.load();
            status = accessService.getStatus();
        }

        if (status == DDDesktopAccessService.Status.EXPIRED) {
            Boolean accepted = UIUtils.syncExec(new RunnableWithResult<Boolean>() {
                @Override
                public Boolean runWithResult() {
                    return UIUtils.confirmAction(
                        UIUtils.getActiveWorkbenchShell(),
                        DDTrackingUIMessages.desktop_relogin_title,
                        DDTrackingUIMessages.desktop_relogin_message);
                }
            });
            // A null result from syncExec counts as a refusal, the same as a declined dialog.
            if (!Boolean.TRUE.equals(accepted)) {
                return false;
            }
            try {
                accessService.signIn(monitor);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up still sees the interruption, then
                // reports the token as not ready.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // Status is read again after any load or sign-in, so only a service that actually reached
        // SIGNED_IN counts. SIGNED_OUT or a still-unloaded service yields false.
        return !monitor.isCanceled() && accessService.getStatus() == DDDesktopAccessService.Status.SIGNED_IN;
    }
}
