package com.renritor.example;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.datadam.DDSyncPreferencePage;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;
import org.renranex.dbeaver.ui.datadam.project.DDProjectsPreferencePage;
import org.renranex.dbeaver.ui.datadam.project.handler.DDProjectUnbindHandler;
import org.renranex.dbeaver.ui.datadam.project.handler.DDProjectUpdateHandler;
import org.renranex.dbeaver.ui.preferences.AbstractPrefPage;

/**
 * Acts as the host for the DataDam screens: turns the datadam feature on, opens the given
 * workspace, loads DataDam access as the tracking start job does, and opens the sync and projects
 * preference pages, each in its own shell. Activating a shell shows its page anew, and closing
 * it is the preference dialog's OK.
 * With a command and a project it executes that command instead, as the host's command framework
 * does for the project selected in the navigator.
 * Arguments: SERVICE_URL WORKSPACE_FOLDER [update|unbind PROJECT]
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
        if (args.length > 3) {
            execute(display, args[2].equals("unbind") ? new DDProjectUnbindHandler() : new DDProjectUpdateHandler(), args[3]);
            return;
        }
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

    /** Executes the command on the project and keeps the event loop going until its job has ended and its dialogs are closed. */
    private static void execute(Display display, AbstractHandler handler, String projectName) throws Exception {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProject(projectName);
        EvaluationContext context = new EvaluationContext(null, project);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
        // Listens to the job the command schedules, after the command's own listener, so the
        // loop ends only once the command has handled the job's result.
        boolean[] running = {false};
        IJobChangeListener scheduled = new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                running[0] = true;
                event.getJob().addJobChangeListener(new JobChangeAdapter() {
                    @Override
                    public void done(IJobChangeEvent event) {
                        display.asyncExec(() -> running[0] = false);
                    }
                });
            }
        };
        Job.getJobManager().addJobChangeListener(scheduled);
        handler.execute(new ExecutionEvent(null, Map.of(), null, context));
        Job.getJobManager().removeJobChangeListener(scheduled);
        while (running[0]) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        System.out.println("DataDam status of '" + projectName + "': " + DDProjectUIManager.getInstance().calculateStatus(project));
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
