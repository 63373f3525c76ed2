/*
 * Walks the DataDam projects page through one session, in this order: importing keys; sharing,
 * editing and synchronizing a project; unbinding it and downloading it again; resolving conflicts;
 * then checking button enablement and error reporting. The shell, the table and the first project
 * are created once in BeforeAll and shared by every step, so each step relies on the rows and the
 * server state the previous one left. Before each click, the test queues answers for the dialogs
 * that click will open. The helpers typing and chooseFirst fill the usual dialogs, and actions
 * sums up button enablement as a string.
 */
package org.renranex.dbeaver.ui.datadam.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renranex.dbeaver.ui.datadam.DataDamUITestSupport.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.FilteredList;
import org.eclipse.ui.progress.UIJob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.datadam.DataDamUITestSupport;

/**
 * The projects page in a shell, used step by step as a user would: each step goes on from the
 * state the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DDProjectsPreferencePageTest {

    /**
     * Shared across the ordered steps and disposed in closePage.
     */
    private static Shell shell;
    private static Table table;
    private static DBPProject alpha;

    @BeforeAll
    static void openPage() throws Exception {
        start(Duration.ofHours(1));
        // The account already has keys, made on another device; this one has none yet.
        signInWithKeys();
        // Keys exist on the server but this device has none, so the page starts in the import-keys
        // state.
        ACCESS.forgetKeys();
        // Alpha keeps its file under scripts/a.sql, the path the later steps edit and compare.
        alpha = createProject("Alpha", "scripts/a.sql", "select 1;");
        shell = DataDamUITestSupport.openPage(new DDProjectsPreferencePage());
        table = table(shell);
    }

    @AfterAll
    static void closePage() {
        shell.dispose();
        service.stop();
    }

    private static Consumer<Shell> typing(String text) {
        // Answer for a text prompt: fills the dialog's first Text and presses OK.
        return dialog -> {
            texts(dialog).get(0).setText(text);
            click(dialog, "OK");
        };
    }

    /**
     * Picks the first project of the list dialog. A workbench UI job fills that list, and only a
     * running workbench runs it, so the test does the workbench's part and runs it here.
     */
    private static void chooseFirst(Shell dialog) {
        List<FilteredList> lists = new ArrayList<>();
        find(dialog, FilteredList.class, lists::add);
        try {
            // The private update job is reached by reflection; a missing field surfaces as an
            // IllegalStateException.
            Field job = FilteredList.class.getDeclaredField("fUpdateJob");
            job.setAccessible(true);
            ((UIJob) job.get(lists.get(0))).runInUIThread(new NullProgressMonitor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        click(dialog, "OK");
    }

    @Test
    @Order(1)
    void importKeysWrongPhraseShowsTheErrorRightOneShowsTheAccount() {
        // Before keys are imported, only Import keys... is enabled and the project table is
        // hidden.
        assertTrue(button(shell, "Import keys...").isEnabled());
        assertFalse(button(shell, "Forget keys").isEnabled());
        assertFalse(table.isVisible());

        answer(typing("wrong"));
        click(shell, "Import keys...");
        // Two records: the passphrase prompt, then the error dialog for the wrong phrase.
        waitUntil(() -> DIALOGS.size() == 2);
        assertTrue(DIALOGS.get(1).startsWith("DataDam projects: Could not import the encryption keys"), DIALOGS.get(1));
        // A failed import leaves no key bundle.
        assertNull(ACCESS.getKeyBundle());

        answer(typing("phrase"));
        click(shell, "Import keys...");
        assertNotNull(ACCESS.getKeyBundle());
        // The account text appears asynchronously once the keys are in, so the display is pumped
        // until it shows.
        waitUntil(() -> texts(shell).get(0).getText().equals("Acme Analytics"));
        assertFalse(button(shell, "Import keys...").isEnabled());
        assertTrue(button(shell, "Forget keys").isEnabled());
        assertTrue(table.isVisible());
        // The table is empty because no project has been shared yet.
        assertEquals(List.of(), rows(table));
    }

    @Test
    @Order(2)
    void shareEditAndSynchronizeALocalProject() throws Exception {
        // Two answers for one click: pick Alpha from the project list, then accept the share
        // dialog as it is filled in.
        answer(DDProjectsPreferencePageTest::chooseFirst);
        answer(pressing("OK"));
        click(shell, "Share a local project...");
        // Row format from rows: the name, Alpha's local description and the status label.
        assertEquals(List.of("Alpha | Alpha project | Up to date"), rows(table));

        select(table, 0);
        // Only the shared name changes, so the row shows the local name with the server name in
        // parentheses.
        answer(typing("Alpha EU"));
        click(shell, "Edit");
        assertEquals(List.of("Alpha (Alpha EU) | Alpha project | Up to date"), rows(table));

        write(alpha, "scripts/a.sql", "select 2;");
        // Writing a file turns the status to LOCAL_CHANGES before Synchronize is pressed.
        assertEquals(ProjectStatus.LOCAL_CHANGES, DDProjectUIManager.getInstance().calculateStatus(alpha));
        select(table, 0);
        click(shell, "Synchronize");
        assertEquals(ProjectStatus.UP_TO_DATE, DDProjectUIManager.getInstance().calculateStatus(alpha));
    }

    @Test
    @Order(3)
    void unbindAsksFirstThenTheServerProjectCanBeImported() throws Exception {
        select(table, 0);
        // Unbind asks for confirmation first; "No" leaves the row as it was.
        answer(pressing("No"));
        click(shell, "Unbind");
        assertEquals(List.of("Alpha (Alpha EU) | Alpha project | Up to date"), rows(table));
        answer(pressing("Yes"));
        click(shell, "Unbind");
        assertEquals(List.of(), rows(table));
        // After unbinding, the local project is no longer tracked at all.
        assertEquals(ProjectStatus.NOT_SYNC, DDProjectUIManager.getInstance().calculateStatus(alpha));

        Button showRemote = button(shell, "Show server projects that are not on this device");
        // click only fires the listeners, so the check box state is set first for the handler to
        // read.
        showRemote.setSelection(true);
        click(shell, showRemote.getText());
        // The server project keeps its shared name and shows as not on this device.
        assertEquals(List.of("Alpha EU | Alpha project | Not on this device"), rows(table));
        select(table, 0);
        // For a server-only row, Unbind is hidden.
        assertFalse(button(shell, "Unbind").isVisible());
        click(shell, "Download");
        // Download imports the project under its shared name, with the content synchronized in the
        // previous step.
        assertEquals(List.of("Alpha EU | Alpha project | Up to date"), rows(table));
        DBPProject imported = DBWorkbench.getPlatform().getWorkspace().getProject("Alpha EU");
        assertEquals("select 2;", Files.readString(imported.getAbsolutePath().resolve("scripts/a.sql")));
    }

    @Test
    @Order(4)
    void conflictChoicesKeepLocalUseServerOrUnbind() throws Exception {
        DBPProject project = DBWorkbench.getPlatform().getWorkspace().getProject("Alpha EU");
        Path file = project.getAbsolutePath().resolve("scripts/a.sql");
        // Each round changes the same file on the server and locally, so Synchronize meets a
        // conflict. The Unbind round comes last because it leaves the project unbound.
        for (String choice : List.of("Use server version", "Keep local version", "Unbind")) {
            // Both texts carry the choice's name, so the file content shows which side won.
            changeOnServer("Alpha EU", "scripts/a.sql", "server " + choice);
            write(project, "scripts/a.sql", "local " + choice);
            answer(dialog -> {
                // The server's revisions since the last synchronization, then the local change.
                List<String> changes = new ArrayList<>();
                find(dialog, org.eclipse.swt.widgets.List.class, list -> changes.addAll(List.of(list.getItems())));
                int last = changes.size() - 1;
                // The next-to-last entry is the server's latest revision of the file, made by the
                // service's user; the last entry is the local change.
                assertTrue(changes.get(last - 1).endsWith("alice: scripts/a.sql") && changes.get(last).equals("scripts/a.sql"), changes.toString());
                click(dialog, choice);
            });
            if (choice.equals("Unbind")) {
                // Unbinding from the conflict dialog asks for its own confirmation.
                answer(pressing("Yes"));
            }
            select(table, 0);
            click(shell, "Synchronize");
            if (!choice.equals("Unbind")) {
                assertEquals(List.of("Alpha EU | Alpha project | Up to date"), rows(table));
                // "Use server version" leaves the server text in the file; "Keep local version"
                // keeps the local text.
                assertEquals(choice.equals("Use server version") ? "server " + choice : "local " + choice, Files.readString(file));
            }
        }
        // After the Unbind choice, the project is listed only as the server's.
        assertEquals(List.of("Alpha EU | Alpha project | Not on this device"), rows(table));
        assertEquals(ProjectStatus.NOT_SYNC, DDProjectUIManager.getInstance().calculateStatus(project));
    }

    @Test
    @Order(5)
    void selectionDecidesTheActionsAndFailedOperationsAreReported() {
        answer(DDProjectsPreferencePageTest::chooseFirst);
        answer(pressing("OK"));
        // Shares Alpha again, unbound since step 3, so the table holds it next to the server-only
        // Alpha EU.
        click(shell, "Share a local project...");
        assertEquals(List.of("Alpha | Alpha project | Up to date", "Alpha EU | Alpha project | Not on this device"), rows(table));

        select(table, 0);
        // A single bound row enables all three actions.
        assertEquals("+++", actions("Synchronize"));
        assertTrue(button(shell, "Unbind").isVisible());
        select(table, 1);
        // For a server-only row, the sync button reads Download, and Unbind is disabled and
        // hidden.
        assertEquals("++-", actions("Download"));
        assertFalse(button(shell, "Unbind").isVisible());
        select(table, 0, 1);
        // A mixed selection disables all three actions, while Unbind is shown again, still
        // disabled.
        assertEquals("---", actions("Synchronize"));
        assertTrue(button(shell, "Unbind").isVisible());

        // "Alpha EU" is still a local project, so importing the server one fails.
        click(shell, "Import all");
        // The error dialog is the last one recorded and lists each failed project with its error.
        String error = DIALOGS.get(DIALOGS.size() - 1);
        assertTrue(error.startsWith("DataDam projects: Some operations failed:\nAlpha EU: Could not import the project"), error);
    }

    /** Enablement of edit, the sync button (named by what it does) and unbind. */
    private static String actions(String sync) {
        // '+' for enabled and '-' for disabled, in the order Edit, sync button, Unbind; "++-"
        // means edit and sync are on and unbind is off.
        StringBuilder enabled = new StringBuilder();
        for (String label : List.of("Edit", sync, "Unbind")) {
            enabled.append(button(shell, label).isEnabled() ? "+" : "-");
        }
        return enabled.toString();
    }
}
