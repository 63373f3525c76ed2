/*
 * Shared static state and helpers for the screen tests. start launches the service, points the
 * client, the feature flag and the workspace at it through system properties, then creates the
 * display once and schedules answerDialogs on it. answerDialogs runs every 100 ms on the display
 * thread: it records each newly visible window and hands it the next queued answer, or closes it
 * when none is queued. Tests therefore queue answers with answer before the action that opens a
 * dialog, then pump the display with waitUntil or let a modal loop do it. The other helpers find
 * controls by walking the widget tree, press buttons by firing selection events and read tables as
 * strings.
 */
package org.renranex.dbeaver.ui.datadam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.datadam.share.api.model.DDSharedProject;
import com.renritor.stubs.datadam.DataDamService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.datadam.project.DDProjectUIManager;

/**
 * The host's part for the screen tests: a DataDam service stand-in, a workspace folder, the
 * display, and the user's answers to the modal dialogs the screens open.
 */
public final class DataDamUITestSupport {

    /**
     * The singleton access service, shared with the code under test; the tests check its status
     * directly.
     */
    public static final DDDesktopAccessService ACCESS = DDDesktopAccessService.getInstance();
    /** Title and texts of every dialog that opened, in order. */
    public static final List<String> DIALOGS = new ArrayList<>();
    /**
     * Answers are consumed first in, first out, one for each newly seen dialog.
     */
    private static final Queue<Consumer<Shell>> ANSWERS = new ConcurrentLinkedQueue<>();
    /**
     * Shells already recorded, so a dialog that stays open across several timer runs is recorded
     * and answered only once.
     */
    private static final Set<Shell> SEEN = new HashSet<>();
    /**
     * Replaced on every start call; each test class stops it in its AfterAll.
     */
    public static DataDamService service;
    public static Display display;

    private DataDamUITestSupport() {
    }

    /** Starts a service whose tokens last the given time and opens a new workspace. */
    public static void start(Duration tokenLifetime) throws Exception {
        // The token lifetime is set here, for example two seconds for the expiry tests and an hour
        // elsewhere.
        service = DataDamService.start(0, "alice", "Acme Analytics", tokenLifetime);
        System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, service.getUrl());
        System.setProperty("product.features", "datadam");
        // A new temporary directory on every start, so projects from one test class do not show up
        // in another's workspace.
        System.setProperty("host.workspace", Files.createTempDirectory("workspace").toString());
        ACCESS.load();
        // The display and the answering timer are created once; a later start reuses them.
        if (display == null) {
            display = Display.getDefault();
            display.timerExec(100, DataDamUITestSupport::answerDialogs);
        }
        // Each test class begins with an empty dialog record.
        DIALOGS.clear();
    }

    public static void signInWithKeys() throws Exception {
        ACCESS.signIn(new ProgressMonitor());
        // Imports the account's keys with the passphrase the tests use throughout; tests that need
        // a device without keys forget them afterwards.
        ACCESS.importKeys("phrase");
    }

    public static DBPProject createProject(String name, String file, String text) throws Exception {
        // The description is the name plus " project", which the project tables show, for example
        // "Alpha project".
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().createProject(name, name + " project");
        write(project, file, text);
        return project;
    }

    public static void write(DBPProject project, String file, String text) throws Exception {
        Path path = project.getAbsolutePath().resolve(file);
        // Parent folders are created, so nested paths such as scripts/a.sql can be written.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Changes a file of a shared project from a second workspace, as another device would. */
    public static void changeOnServer(String name, String file, String text) throws Exception {
        String workspace = System.getProperty("host.workspace");
        // The second workspace is a sibling folder with "-other" appended; the finally block
        // switches back even when an assertion fails.
        System.setProperty("host.workspace", workspace + "-other");
        try {
            DDProjectManager manager = DDProjectUIManager.getInstance().getProjectManager();
            DBPProject other = DBWorkbench.getPlatform().getWorkspace().getProject(name);
            // The first call imports the project into the other workspace by its server name;
            // later calls reuse it.
            if (other == null) {
                DDSharedProject remote = manager.getRemoteProjects().stream().filter(project -> project.name().equals(name)).findFirst().orElseThrow();
                other = manager.importProject(remote);
            }
            // The project is synchronized before and after the write, so the server ends up
            // holding the new text as a new revision.
            assertEquals(ProjectStatus.UP_TO_DATE, manager.synchronizeProject(other).status());
            write(other, file, text);
            assertEquals(ProjectStatus.UP_TO_DATE, manager.synchronizeProject(other).status());
        } finally {
            System.setProperty("host.workspace", workspace);
        }
    }

    /** The next dialog that opens gets this answer; a dialog without one is closed. */
    public static void answer(Consumer<Shell> answer) {
        ANSWERS.add(answer);
    }

    public static Consumer<Shell> pressing(String label) {
        return shell -> click(shell, label);
    }

    private static void answerDialogs() {
        // Scheduled again first, so that a dialog opened by an answer is answered too.
        display.timerExec(100, DataDamUITestSupport::answerDialogs);
        for (Shell shell : display.getShells()) {
            // Only visible JFace windows count, and progress dialogs are left open. SEEN.add comes
            // last, so a shell is marked only once it qualifies.
            if (shell.isVisible() && shell.getData() instanceof Window
                && !(shell.getData() instanceof ProgressMonitorDialog) && SEEN.add(shell)) {
                List<String> texts = new ArrayList<>();
                find(shell, Label.class, label -> {
                    if (!label.getText().isEmpty()) {
                        texts.add(label.getText());
                    }
                });
                // Record format: the shell title, ": ", then the non-empty label texts joined by "
                // | ", for example "Title: first | second".
                DIALOGS.add(shell.getText() + ": " + String.join(" | ", texts));
                Consumer<Shell> answer = ANSWERS.poll();
                if (answer == null) {
                    // A dialog with no queued answer is closed rather than left to block the test.
                    shell.close();
                } else {
                    answer.accept(shell);
                }
            }
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Twenty-second limit; a timeout fails the test and shows the dialogs recorded so far.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out; dialogs: " + DIALOGS);
            // Dispatches pending UI events, including the answering timer, and sleeps when none
            // are queued, until a timer or an event wakes the display.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /** Opens the page in a shell, as the preference dialog shows it; the dialog record starts anew. */
    public static Shell openPage(PreferencePage page) {
        DIALOGS.clear();
        Shell shell = new Shell(display);
        shell.setLayout(new FillLayout());
        // The page builds its controls straight into the shell, without a preference dialog around
        // it.
        page.createControl(shell);
        shell.pack();
        shell.open();
        return shell;
    }

    /** Presses the button whose text or tooltip is the label. */
    public static void click(Composite root, String label) {
        // Runs the selection listeners synchronously, without checking whether the button is
        // enabled and without changing its selection. A dialog the action opens is answered by the
        // timer while that dialog runs its own event loop.
        button(root, label).notifyListeners(SWT.Selection, new Event());
    }

    public static Button button(Composite root, String label) {
        List<Button> buttons = new ArrayList<>();
        find(root, Button.class, button -> {
            // The mnemonic '&' is dropped before comparing, so "&OK" matches "OK".
            if (label.equals(button.getText().replace("&", "")) || label.equals(button.getToolTipText())) {
                buttons.add(button);
            }
        });
        // The first match in tree order is used; when nothing matches, get(0) throws.
        return buttons.get(0);
    }

    public static List<Text> texts(Composite root) {
        List<Text> texts = new ArrayList<>();
        find(root, Text.class, texts::add);
        return texts;
    }

    public static Table table(Composite root) {
        List<Table> tables = new ArrayList<>();
        find(root, Table.class, tables::add);
        return tables.get(0);
    }

    /** The rows as "name | description | status". */
    public static List<String> rows(Table table) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            rows.add(item.getText(0) + " | " + item.getText(1) + " | " + item.getText(2));
        }
        return rows;
    }

    public static void select(Table table, int... indices) {
        table.setSelection(indices);
        Event event = new Event();
        // With no indices, the event carries no item.
        event.item = indices.length == 0 ? null : table.getItem(indices[0]);
        table.notifyListeners(SWT.Selection, event);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Control> void find(Control control, Class<T> type, Consumer<T> found) {
        // Depth-first, with the parent before its children, which fixes the order of the lists the
        // helpers return.
        if (type.isInstance(control)) {
            found.accept((T) control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                find(child, type, found);
            }
        }
    }
}
