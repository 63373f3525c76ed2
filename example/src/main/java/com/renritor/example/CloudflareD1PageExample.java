/*
 * Runs the Cloudflare D1 connection page outside the host. main builds a connection configuration
 * from the arguments and wraps it in a container. It serves the page's site with that container, a
 * progress-dialog runnable context and an updateButtons callback that copies the page's state into
 * a status label and the Save button. The page's control is created, moved above those two widgets
 * and loaded from the container, and the SWT loop then runs until the shell closes. Save writes
 * the page back into the same configuration object, so the printed values are exactly what the
 * page stored.
 */
package com.renritor.example;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.renranex.dbeaver.ext.cloudflare.d1.ui.views.CloudflareD1ConnectionPage;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.DBRRunnableContext;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.ui.dialogs.connection.ConnectionPageSite;
import org.renranex.utils.CommonUtils;

/**
 * Does the host's part for the Cloudflare D1 connection page: shows it in a shell as the
 * connection dialog would, over a data source container whose API URL (and, optionally, saved
 * account ID, API token and database) come from the command line. Save stores the page's settings
 * in the container and prints them.
 * Usage: CloudflareD1PageExample API_URL [ACCOUNT_ID API_TOKEN [DATABASE_ID]]
 */
public class CloudflareD1PageExample {

    public static void main(String[] args) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // args[0] must be given. The API URL is kept as a named property rather than a standard
        // connection field.
        configuration.setProperty("apiUrl", args[0]);
        // The account ID and token are set only as a pair, when at least three arguments are
        // given; a database ID needs a fourth argument.
        if (args.length > 2) {
            configuration.setUserName(args[1]);
            configuration.setUserPassword(args[2]);
        }
        if (args.length > 3) {
            configuration.setDatabaseName(args[3]);
        }
        DBPDataSourceContainer container = new DBPDataSourceContainer("d1", configuration);

        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Cloudflare D1 connection");
        shell.setLayout(new GridLayout(1, false));
        CloudflareD1ConnectionPage page = new CloudflareD1ConnectionPage();
        Label status = new Label(shell, SWT.WRAP);
        Button save = new Button(shell, SWT.PUSH);
        // Runs page tasks in a JFace progress dialog on this shell, wrapping the dialog's monitor
        // in the host's ProgressMonitor so the runnable receives the host type.
        DBRRunnableContext runnableContext = (fork, cancelable, runnable) -> new ProgressMonitorDialog(shell)
                .run(fork, cancelable, monitor -> runnable.run(new ProgressMonitor(monitor)));
        page.setSite(new ConnectionPageSite() {
            @Override
            public DBPDataSourceContainer getActiveDataSource() {
                return container;
            }

            @Override
            public void updateButtons() {
                // An error message takes precedence over the plain message when both are set.
                boolean complete = page.isComplete();
                String text = page.getErrorMessage() != null ? page.getErrorMessage() : CommonUtils.notEmpty(page.getMessage());
                // Compares with the widgets' current state before updating them, so a line is
                // printed only when the text or the completeness changes, not on every call.
                if (!text.equals(status.getText()) || complete != save.getEnabled()) {
                    System.out.println("complete: " + complete + (text.isEmpty() ? "" : ", message: " + text));
                }
                status.setText(text);
                save.setEnabled(complete);
            }

            @Override
            public DBRRunnableContext getRunnableContext() {
                return runnableContext;
            }
        });
        // status and save were created first, so the page's control is added after them; the
        // moveBelow calls put them back in the order page, status, Save.
        page.createControl(shell);
        status.moveBelow(page.getControl());
        status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        save.moveBelow(status);
        save.setText("Save");
        save.addListener(SWT.Selection, event -> {
            page.saveSettings(container);
            System.out.println("saved: database " + configuration.getDatabaseName()
                    + ", scope " + configuration.getProperty("databaseIds")
                    + ", account ID " + configuration.getUserName()
                    + ", API token of " + CommonUtils.notEmpty(configuration.getUserPassword()).length() + " characters"
                    + ", auth model " + configuration.getAuthModelId());
        });
        // Runs after setSite and createControl so that the page can read the container and fill in
        // the widgets it has already built.
        page.loadSettings();
        shell.setSize(560, 420);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
