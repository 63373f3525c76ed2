package org.renranex.dbeaver.ui.datadam.project;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

/**
 * Tells the workbench that the DataDam state of projects changed, so that the enablement of the
 * DataDam project commands is evaluated again.
 */
public final class DDProjectSyncPropertyTester {

    private static final String NAMESPACE = "org.renranex.dbeaver.datadam.project";
    private static final String PROP_SYNC_STATE = "syncState";

    private DDProjectSyncPropertyTester() {
    }

    public static void firePropertyChange() {
        // Without a running workbench there is no command enablement to refresh.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        IEvaluationService service = PlatformUI.getWorkbench().getService(IEvaluationService.class);
        if (service != null) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> service.requestEvaluation(NAMESPACE + "." + PROP_SYNC_STATE));
        }
    }
}
