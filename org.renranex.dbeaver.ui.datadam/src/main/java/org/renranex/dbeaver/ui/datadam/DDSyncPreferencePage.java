/*
 * Builds an account preference panel that shows the DataDam user name and has sign in, sign in
 * again and sign out buttons. The buttons are enabled according to the access service status. Each
 * button action goes through runOperation, which runs it in a progress dialog, shows wrapped
 * DBException failures in an error dialog and always calls refresh afterwards. Sign in and sign
 * out both stop tracking first, and sign in restarts it once the status is signed in. refresh
 * resets the widgets at once, then schedules a background job that fills in the user name and
 * replaces any earlier job.
 */
package org.renranex.dbeaver.ui.datadam;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDLoggedUserView;
import org.renranex.dbeaver.model.datadam.sync.tracking.DDDesktopTrackingService;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.preferences.AbstractPrefPage;

/**
 * Preference page to manage DataDam desktop access.
 */
public class DDSyncPreferencePage extends AbstractPrefPage implements IWorkbenchPreferencePage {

    private static final Log log = Log.getLog(DDSyncPreferencePage.class);

    private static final String SYNC_TITLE = DDTrackingUIMessages.sync_preference_page_title;

    /**
     * A progress-dialog body that may also throw DBException; runOperation wraps that into
     * InvocationTargetException.
     */
    @FunctionalInterface
    private interface AccessOperation {
        void run(@NotNull DBRProgressMonitor monitor) throws DBException, InterruptedException;
    }

    private final DDDesktopAccessService accessService = DDDesktopAccessService.getInstance();
    private final DDDesktopTrackingService tracker = DDDesktopTrackingService.getInstance();

    /**
     * The latest user-name job. Each refresh cancels the previous one, and the async UI update
     * checks identity against this field so results from a replaced job are dropped.
     */
    @Nullable
    private AbstractJob userViewJob;

    private Text userText;

    private Composite userRow;
    private Button loginButton;
    private Button reloginButton;
    private Button logoutButton;

    public DDSyncPreferencePage() {
        noDefaultAndApplyButton();
    }

    @Override
    public void init(IWorkbench workbench) {

    }

    @Override
    protected Control createPreferenceContent(Composite parent) {
        Composite composite = UIUtils.createPlaceholder(parent, 1);

        Composite group = UIUtils.createTitledComposite(
            composite,
            DDTrackingUIMessages.sync_preference_page_account_group,
            2,
            GridData.FILL_HORIZONTAL,
            -1);

        // The user row spans both group columns and keeps its own GridData, so refresh can exclude
        // it from layout while hidden.
        userRow = UIUtils.createComposite(group, 2);
        GridData userRowData = new GridData(GridData.FILL_HORIZONTAL);
        userRowData.horizontalSpan = 2;
        userRow.setLayoutData(userRowData);
        userText = UIUtils.createLabelText(
            userRow,
            DDTrackingUIMessages.sync_preference_page_user_label,
            "",
            SWT.READ_ONLY,
            idFieldLayout());

        Composite buttons = UIUtils.createComposite(group, 3);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gd.horizontalSpan = 2;
        buttons.setLayoutData(gd);
        loginButton = UIUtils.createPushButton(
            buttons, DDTrackingUIMessages.sync_preference_page_desktop_sign_in, null,
            SelectionListener.widgetSelectedAdapter(e -> logIn()));
        reloginButton = UIUtils.createPushButton(
            buttons, DDTrackingUIMessages.sync_preference_page_desktop_sign_in_again, null,
            SelectionListener.widgetSelectedAdapter(e -> logIn()));
        logoutButton = UIUtils.createPushButton(
            buttons, DDTrackingUIMessages.sync_preference_page_desktop_sign_out, null,
            SelectionListener.widgetSelectedAdapter(e -> logOut()));

        // refresh dereferences every widget created above, so it must come after them.
        refresh();
        return composite;
    }

    @Override
    public void dispose() {
        // Cancels a pending user-name job so it does not touch the page after disposal; the async
        // callback also checks userText.isDisposed.
        if (userViewJob != null) {
            userViewJob.cancel();
        }

        super.dispose();
    }

    private void runOperation(@NotNull String errorMessage, @NotNull AccessOperation operation) {
        try {
            UIUtils.runInProgressDialog(monitor -> {
                try {
                    operation.run(monitor);
                } catch (DBException e) {
                    // The wrap lets DBException leave the runnable; the catch below unwraps it for
                    // the error dialog.
                    throw new InvocationTargetException(e);
                }
            });
        } catch (InvocationTargetException e) {
            DBWorkbench.getPlatformUI().showError(SYNC_TITLE, errorMessage, e.getTargetException());
        } finally {
            // Runs after success and failure alike, so the buttons match whatever state the
            // operation left behind.
            refresh();
        }
    }

    private static GridData idFieldLayout() {
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        // The width is 22 times the system font height; for example, a 16 px font gives a 352 px
        // field.
        gd.widthHint = UIUtils.getFontHeight(Display.getCurrent().getSystemFont()) * 22;
        return gd;
    }

    /**
     * Starts tracking after a successful sign-in.
     */
    private void logIn() {
        runOperation(DDTrackingUIMessages.sync_preference_page_login_failed, monitor -> {
            // Tracking is stopped before signIn. The finally block restarts it whenever the status
            // ends up signed in, even if signIn threw. A start failure is only logged, so it never
            // becomes a login error dialog.
            stopTracking();

            try {
                accessService.signIn(monitor);
            } finally {
                if (accessService.getStatus() == DDDesktopAccessService.Status.SIGNED_IN) {
                    try {
                        tracker.start();
                    } catch (DBException e) {
                        log.debug("DataDam tracking start failed", e);
                    }
                }
            }
        });
    }

    /**
     * Stops tracking and signs out.
     */
    private void logOut() {
        runOperation(DDTrackingUIMessages.sync_preference_page_logout_failed, monitor -> {
            // Tracking stops before signOut. A failed stop is logged and the tracker reset, and
            // the sign-out still proceeds.
            stopTracking();
            accessService.signOut();
        });
    }

    /**
     * Best-effort tracking stop used before an explicit logout or re-authentication.
     */
    private void stopTracking() {
        try {
            tracker.stop();
        } catch (DBException e) {
            log.debug("DataDam tracking stop failed", e);
            // The exception is not rethrown, so the caller's sign-in or sign-out continues after
            // the reset.
            tracker.reset();
        }
    }

    private void refresh() {
        DDDesktopAccessService.Status status = accessService.getStatus();
        boolean signedIn = status == DDDesktopAccessService.Status.SIGNED_IN;
        // SIGNED_IN shows the user and enables sign in again and sign out. EXPIRED shows the user
        // and enables all three buttons. SIGNED_OUT hides the row and enables only sign in.
        // UNLOADED hides the row and enables sign in and sign out.
        boolean showUser = signedIn || status == DDDesktopAccessService.Status.EXPIRED;
        userRow.setVisible(showUser);
        ((GridData) userRow.getLayoutData()).exclude = !showUser;
        // A placeholder until the background job supplies the name.
        userText.setText(DDTrackingUIMessages.sync_preference_page_unknown);

        loginButton.setEnabled(!signedIn);
        reloginButton.setEnabled(signedIn || status == DDDesktopAccessService.Status.EXPIRED);
        logoutButton.setEnabled(status != DDDesktopAccessService.Status.SIGNED_OUT);
        // Lays out two levels up so the enclosing composites resize after the row is shown or
        // excluded.
        userRow.getParent().getParent().layout(true, true);

        loadLoggedUserView();
    }

    private void loadLoggedUserView() {
        if (userViewJob != null) {
            userViewJob.cancel();
        }

        userViewJob = new AbstractJob("Read DataDam user information") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }

                // The user view is read off the UI thread, and only the widget update is posted
                // back with asyncExec.
                DDLoggedUserView user = accessService.getLoggedUserView();
                UIUtils.asyncExec(() -> {
                    // Drops the update if the page is gone, a newer job has replaced this one, or
                    // this job was cancelled. A null userName shows the unknown text.
                    if (userText.isDisposed() || userViewJob != this || monitor.isCanceled()) {
                        return;
                    }
                    userText.setText(user.userName() == null ? DDTrackingUIMessages.sync_preference_page_unknown : user.userName());
                });
                return Status.OK_STATUS;
            }
        };
        // As an Eclipse system job it stays out of the user-facing progress views.
        userViewJob.setSystem(true);
        userViewJob.schedule();
    }
}
