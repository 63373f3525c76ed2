/*
 * Tests the D1 connection page against a local HTTP server that serves the D1 API over two empty
 * SQLite files, main and logs, for account "acct" and token "tok". Each test gets a fresh shell,
 * configuration, container and page; open() connects the page to a site whose updateButtons copies
 * isComplete into complete and whose runnable context runs each task inline in the UI thread,
 * counting calls in runs. Widgets are found by type in creation order, and pressLoad fires the
 * Load button while a timer records and closes any dialog it opens. The selector test builds a
 * CloudflareD1DatabaseSelector directly, without a page.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.renritor.stubs.d1.CloudflareD1Service;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.ext.cloudflare.d1.internal.CloudflareD1ModelMessages;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter.DatabaseChoice;
import org.renranex.dbeaver.ext.cloudflare.d1.ui.internal.CloudflareD1UIMessages;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.DBRRunnableContext;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.ui.dialogs.connection.ConnectionPageSite;

class CloudflareD1ConnectionPageTest {

    /**
     * Static, so the temporary folder lives for the whole class, as long as the server that reads
     * from it.
     */
    @TempDir
    static Path folder;
    static HttpServer api;
    static String apiUrl;

    final Display display = Display.getDefault();
    /**
     * JUnit makes a new instance per test method, so each test gets its own shell, which
     * closeShell disposes.
     */
    final Shell shell = new Shell(display);
    final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
    final DBPDataSourceContainer container = new DBPDataSourceContainer("d1", configuration);
    final CloudflareD1ConnectionPage page = new CloudflareD1ConnectionPage();
    /**
     * Set only through the site's updateButtons, so it reflects the page's last report, not a
     * fresh isComplete call.
     */
    boolean complete;
    int runs;
    // Runs the task in the UI thread, as a host context does when it does not fork.
    DBRRunnableContext context = (fork, cancelable, runnable) -> {
        // Counted before the task runs, so a Load that fails before reaching the context leaves
        // runs unchanged.
        runs++;
        runnable.run(new ProgressMonitor());
    };

    @BeforeAll
    static void startApi() throws Exception {
        // The two empty files become the databases the server lists, named after the files without
        // the suffix.
        Files.createFile(folder.resolve("main.sqlite"));
        Files.createFile(folder.resolve("logs.sqlite"));
        api = CloudflareD1Service.start(0, folder, "acct", "tok", 100);
        // The URL is built from the port the server actually bound.
        apiUrl = "http://localhost:" + api.getAddress().getPort();
    }

    @AfterAll
    static void stopApi() {
        // A delay of zero stops the server at once.
        api.stop(0);
    }

    @AfterEach
    void closeShell() {
        // Disposing the shell also disposes the widgets the page created in it.
        shell.dispose();
    }

    void open() {
        // putIfAbsent keeps an apiUrl a test set before calling open, as the insecure-endpoint
        // test does.
        configuration.getProperties().putIfAbsent("apiUrl", apiUrl);
        // The page reaches the container, the button refresh and the runnable context only through
        // this site, which is what lets the tests observe complete and runs.
        page.setSite(new ConnectionPageSite() {
            public DBPDataSourceContainer getActiveDataSource() {
                return container;
            }

            public void updateButtons() {
                complete = page.isComplete();
            }

            public DBRRunnableContext getRunnableContext() {
                return context;
            }
        });
        // The controls must exist before loadSettings, which fills them from the configuration.
        page.createControl(shell);
        page.loadSettings();
    }

    <T extends Control> List<T> find(Composite parent, Class<T> type) {
        // Pre-order and depth first, so a parent comes before its children and indexes follow
        // creation order.
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite composite) {
                found.addAll(find(composite, type));
            }
        }
        return found;
    }

    Combo combo() {
        // The first combo in the tree is taken as the database selector.
        return find(shell, Combo.class).get(0);
    }

    String status() {
        // The status is the first label under the combo's grandparent, so this depends on the
        // page's layout.
        return find(combo().getParent().getParent(), Label.class).get(0).getText();
    }

    void typeCredentials(String account, String token) {
        // The first text field is the account and the second the token; both lookups scan the
        // whole shell again.
        find(shell, Text.class).get(0).setText(account);
        find(shell, Text.class).get(1).setText(token);
    }

    /** Presses Load; an error dialog it opens is recorded by its title and closed. */
    List<String> pressLoad() {
        List<String> dialogs = new ArrayList<>();
        // Every shell other than the test shell is taken as a dialog opened by Load; its title is
        // kept and it is closed.
        Runnable closer = () -> {
            for (Shell dialog : display.getShells()) {
                if (dialog != shell) {
                    dialogs.add(dialog.getText());
                    dialog.close();
                }
            }
        };
        // The timer must be set before the press: a modal error dialog blocks notifyListeners
        // until closed, and the timer fires inside that dialog's event loop.
        display.timerExec(300, closer);
        Button load = find(shell, Button.class).stream()
                .filter(button -> CloudflareD1UIMessages.connection_load.equals(button.getText())).findFirst().orElseThrow();
        // Sending the Selection event directly runs the button's listeners synchronously, as a
        // click would.
        load.notifyListeners(SWT.Selection, null);
        // A negative delay cancels the timer, so a press that opened no dialog does not leave it
        // to fire during a later test.
        display.timerExec(-1, closer);
        return dialogs;
    }

    @Test
    void loadSettingsFillsTheDatabaseAndCredentials() {
        configuration.setDatabaseName("db-1");
        configuration.setUserName("acct");
        configuration.setUserPassword("tok");
        open();
        // The stored database name appears as the combo text and the user name in the first text
        // field, and with a token present the page reports complete.
        assertEquals("db-1", combo().getText());
        assertEquals("acct", find(shell, Text.class).get(0).getText());
        assertTrue(complete);
    }

    @Test
    void loadListsTheDatabasesAndPickingOneCompletesThePage() {
        open();
        typeCredentials("acct", "tok");
        // Credentials alone do not complete the page; with no database chosen it shows the
        // select-database error.
        assertFalse(complete);
        assertEquals(CloudflareD1UIMessages.connection_select_database, page.getErrorMessage());

        // A successful load opens no dialog.
        assertEquals(List.of(), pressLoad());
        String logs = CloudflareD1Service.databaseId("logs");
        String main = CloudflareD1Service.databaseId("main");
        // Items read "name (id)" and come logs first, main second, although main.sqlite was
        // created first.
        assertArrayEquals(new String[]{"logs (" + logs + ")", "main (" + main + ")"}, combo().getItems());
        assertEquals("Loaded 2 databases.", status());

        combo().select(1);
        // Combo.select sends no Selection event in SWT, so the listener is notified by hand.
        combo().notifyListeners(SWT.Selection, null);
        assertTrue(complete);
        assertNull(page.getErrorMessage());
        page.saveSettings(container);
        // The database name saved is the chosen item's id, not its display text.
        assertEquals(main, configuration.getDatabaseName());
    }

    @Test
    void failedLoadsReportInTheStatusAndKeepTheList() {
        open();
        // With no credentials, Load opens one dialog titled with the load-task text and never
        // reaches the runnable context, so runs stays zero.
        assertEquals(List.of(CloudflareD1UIMessages.connection_load_task), pressLoad());
        assertEquals(CloudflareD1UIMessages.connection_credentials_required, status());
        assertEquals(0, runs);

        typeCredentials("acct", "tok");
        // A good load first fills the list with two items; the failed load that follows must keep
        // them.
        pressLoad();
        typeCredentials("acct", "wrong");
        assertEquals(List.of(CloudflareD1UIMessages.connection_load_task), pressLoad());
        assertEquals(CloudflareD1ModelMessages.error_authentication, status());
        assertEquals(2, combo().getItemCount());
    }

    @Test
    void plainHttpToARemoteApiShowsTheInsecureWarning() {
        // Set before open, so putIfAbsent keeps this remote plain-HTTP URL.
        configuration.setProperty("apiUrl", "http://d1.example.com/client/v4");
        open();
        assertEquals(CloudflareD1UIMessages.connection_insecure, page.getMessage());
        assertEquals(IMessageProvider.WARNING, page.getMessageType());

        configuration.setProperty("apiUrl", apiUrl);
        // Changing the property and calling isComplete is enough to clear the warning, so the
        // endpoint is checked again on each completeness check.
        page.isComplete();
        assertNull(page.getMessage());
    }

    @Test
    void saveSettingsWritesDatabaseScopeTrimmedCredentialsAndAuthModel() {
        configuration.setDatabaseName("old");
        configuration.setProperty("databaseIds", "old,other");
        open();
        // Blank combo text does not overwrite the stored database or scope.
        combo().setText(" ");
        typeCredentials(" acct ", " tok ");
        page.saveSettings(container);
        assertEquals("old", configuration.getDatabaseName());
        assertEquals("old,other", configuration.getProperty("databaseIds"));

        combo().setText(" new-id ");
        page.saveSettings(container);
        assertEquals("new-id", configuration.getDatabaseName());
        // The trimmed new id is put in front of the existing scope, giving "new-id,old,other"; the
        // credentials are trimmed and the auth model id is written.
        assertEquals("new-id,old,other", configuration.getProperty("databaseIds"));
        assertEquals("acct", configuration.getUserName());
        assertEquals("tok", configuration.getUserPassword());
        assertEquals("cloudflare_d1_native", configuration.getAuthModelId());
    }

    @Test
    void pageIsCompleteOnlyWithAValidDatabaseIdAndCredentials() {
        open();
        combo().setText("bad id!");
        typeCredentials("acct", "tok");
        assertFalse(complete);
        // "bad id!" fails the id check, so the page is incomplete and shows the select-database
        // error.
        assertEquals(CloudflareD1UIMessages.connection_select_database, page.getErrorMessage());

        combo().setText("good-id");
        typeCredentials("acct", "");
        assertFalse(complete);
        // A missing token keeps the page incomplete but sets no error message.
        assertNull(page.getErrorMessage());

        typeCredentials("acct", "tok");
        assertTrue(complete);
    }

    @Test
    void selectorResolvesIndexThenDisplayTextThenTypedText() {
        CloudflareD1DatabaseSelector selector = new CloudflareD1DatabaseSelector(shell, () -> { });
        Combo combo = find(selector, Combo.class).get(0);
        List<DatabaseChoice> choices = List.of(new DatabaseChoice("id-a", "a"), new DatabaseChoice("id-b", "b"));
        selector.setDatabases(choices);
        // With no selection made, the first choice's id is reported.
        assertEquals("id-a", selector.getSelectedId());

        combo.select(1);
        selector.setDatabases(choices.reversed());
        // Selection follows the id, not the position: id-b moves from index 1 to index 0 when the
        // list is reversed.
        assertEquals(0, combo.getSelectionIndex());
        assertEquals("id-b", selector.getSelectedId());

        combo.deselectAll();
        combo.setText(" a (id-a) ");
        // With nothing selected, the trimmed text " a (id-a) " matches a display text and resolves
        // to its id.
        assertEquals("id-a", selector.getSelectedId());
        selector.setSelectedId("typed");
        assertEquals("typed", selector.getSelectedId());
        selector.setDatabases(choices);
        // A typed id that is in no choice survives setDatabases as the combo text.
        assertEquals("typed", combo.getText());
    }

    @Test
    void loadIsNotReenteredWhileRunningAndCanRunAgainAfter() {
        open();
        typeCredentials("acct", "tok");
        // The original context is kept so the wrapper below still runs the task and counts it.
        DBRRunnableContext host = context;
        // The wrapper presses Load again from inside the running load; if that reached the context
        // it would nest another load, so runs staying at 1 shows the press was ignored.
        context = (fork, cancelable, runnable) -> {
            pressLoad();
            host.run(fork, cancelable, runnable);
        };
        pressLoad();
        assertEquals(1, runs);
        pressLoad();
        // Once the first load ends, Load works again and the count reaches two.
        assertEquals(2, runs);
    }
}
