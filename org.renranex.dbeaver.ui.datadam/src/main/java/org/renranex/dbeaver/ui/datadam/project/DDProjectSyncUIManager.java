/*
 * Keeps one shared instance that lazily builds a project sync service from the current account's
 * imported key bundle and caches it. The constructor subscribes to key bundle changes. Each change
 * drops the cached service and fires a property change, so the next getService call rebuilds the
 * service with the new keys. The message helpers post their dialogs to the UI thread.
 */
package org.renranex.dbeaver.ui.datadam.project;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.datadam.DDEndpoints;
import org.renranex.dbeaver.model.datadam.auth.DDBundleCredentials;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectSyncService;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * Runtime wiring for project sync UI actions.
 */
public final class DDProjectSyncUIManager {

    private static final DDProjectSyncUIManager INSTANCE = new DDProjectSyncUIManager();

    private final DDDesktopAccessService accessService = DDDesktopAccessService.getInstance();
    private DDProjectSyncService service;

    private DDProjectSyncUIManager() {
        accessService.addKeyBundleListener(this::refresh);
    }

    public static DDProjectSyncUIManager getInstance() {
        return INSTANCE;
    }

    public boolean isDDEnabled() {
        // Checks the key bundle directly rather than the cached service, so it reports true even
        // before getService has ever run.
        return accessService.getKeyBundle() != null;
    }

    public DDProjectSyncService getService() throws DBException {
        synchronized (this) {
            if (service == null) {
                DDKeyBundle keyBundle = accessService.getKeyBundle();
                // No service is cached on this path, so every call keeps throwing until keys are
                // imported.
                if (keyBundle == null) {
                    throw new DBException("Import encryption keys for the current DataDam account in Preferences > DataDam");
                }
                service = new DDProjectSyncService(
                    DDEndpoints.getStorageBaseUrl(),
                    new DDBundleCredentials(keyBundle),
                    DBWorkbench.getPlatform().getWorkspace(),
                    keyBundle.accountId());
            }
            return service;
        }
    }

    private void refresh() {
        // Taking the same lock as getService means a service being built with old keys finishes
        // first and is then discarded rather than kept.
        synchronized (this) {
            this.service = null;
        }
        DDProjectSyncPropertyTester.firePropertyChange();
    }

    public void showMessage(String message, boolean warning) {
        // Posts the dialog asynchronously to the UI thread, so this can be called from background
        // work without blocking it.
        UIUtils.asyncExec(() -> DBWorkbench.getPlatformUI().showMessageBox(DDTrackingUIMessages.project_sync_title, message, warning));
    }

    public void showError(String message, DBException e) {
        UIUtils.asyncExec(() -> DBWorkbench.getPlatformUI().showError(DDTrackingUIMessages.project_sync_title, message, e));
    }
}
