package com.renritor.example;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.ui.datadam.DDSyncPreferencePage;
import org.renranex.dbeaver.ui.datadam.project.DDProjectsPreferencePage;
import org.renranex.dbeaver.ui.preferences.AbstractPrefPage;

/**
 * Acts as the host for the DataDam screens: turns the datadam feature on, opens the given
 * workspace, loads DataDam access as the tracking start job does, and opens the sync and projects
 * preference pages, each in its own shell. Activating a shell shows its page anew, and closing
 * it is the preference dialog's OK.
 * Arguments: SERVICE_URL WORKSPACE_FOLDER
 */
public class DataDamPagesExample {

    public static void main(String[] args) throws Exception {
        System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, args[0]);
        System.setProperty("host.workspace", Path.of(args[1]).toAbsolutePath().toString());
        System.setProperty("product.features", "datadam");
        DDDesktopAccessService access = DDDesktopAccessService.getInstance();
        access.load();
        System.out.println("DataDam access: " + access.getStatus()
            + (access.getKeyBundle() == null ? ", no keys" : ", keys of account " + access.getKeyBundle().accountId()));

        Display display = new Display();
        Shell syncShell = open(display, "Preferences - DataDam", new DDSyncPreferencePage(), 0, 480, 180);
        Shell projectsShell = open(display, "Preferences - DataDam - Projects", new DDProjectsPreferencePage(), 200, 820, 460);
        while (!syncShell.isDisposed() || !projectsShell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        System.out.println("DataDam access: " + access.getStatus()
            + (access.getKeyBundle() == null ? ", no keys" : ", keys of account " + access.getKeyBundle().accountId()));
    }

    private static Shell open(Display display, String title, AbstractPrefPage page, int y, int width, int height) {
        Shell shell = new Shell(display);
        shell.setText(title);
        shell.setLayout(new FillLayout());
        page.createControl(shell);
        // As the preference dialog does when it shows a page: the page reads the state anew.
        shell.addListener(SWT.Activate, event -> page.setVisible(true));
        shell.addListener(SWT.Close, event -> {
            System.out.println(title + ": OK -> " + page.performOk());
            page.dispose();
        });
        // The preference dialog's page area: room for the sections the page shows later.
        shell.setBounds(0, y, width, height);
        shell.open();
        System.out.println(title + ": opened");
        return shell;
    }
}
