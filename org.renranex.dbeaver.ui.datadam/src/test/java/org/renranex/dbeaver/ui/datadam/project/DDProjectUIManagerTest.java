/*
 * Tests the DDProjectUIManager batch and listing methods against the shared service, signed in
 * with keys for the whole class. The batch test shows that synchronizing several projects keeps
 * going past a failing one, reporting results and failures per project. It also shows the batch
 * ending cancelled, with nothing done, when the integration is off. The listing test checks the
 * order and statuses of the project views, and that one project which cannot be read fails the
 * whole load. Failures are produced by an unreadable file placed in a project, which each test
 * deletes right after the call it is meant to break.
 */
package org.renranex.dbeaver.ui.datadam.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renranex.dbeaver.ui.datadam.DataDamUITestSupport.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

class DDProjectUIManagerTest {

    private static final DDProjectUIManager UI_MANAGER = DDProjectUIManager.getInstance();

    @BeforeAll
    static void startService() throws Exception {
        start(Duration.ofHours(1));
        // Both tests share projects on the server, which needs a signed-in account and imported
        // keys.
        signInWithKeys();
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    private static DDProjectManager manager() throws DBException {
        return UI_MANAGER.getProjectManager();
    }

    /** A project file whose reading fails: Linux answers an I/O error when address 0 of a process is read. */
    private static Path addUnreadableFile(DBPProject project) throws Exception {
        return Files.createSymbolicLink(project.getAbsolutePath().resolve("unreadable"), Path.of("/proc/self/mem"));
    }

    @Test
    void batchKeepsResultsAndFailuresPerProjectAndIsCanceledWithoutToken() throws Exception {
        DBPProject shared = createProject("Gamma", "g.sql", "select 1;");
        manager().shareProject(shared, "Gamma", null);
        // The file is changed after sharing, so this project has local changes for the batch to
        // upload.
        write(shared, "g.sql", "select 2;");
        DBPProject broken = createProject("Delta", "d.sql", "select 1;");
        manager().shareProject(broken, "Delta", null);

        Path unreadable = addUnreadableFile(broken);
        // The broken project is listed first, so the shared one still being synchronized proves
        // the batch goes on past a failure.
        var batch = UI_MANAGER.synchronizeProjects(List.of(broken, shared));
        Files.delete(unreadable);
        // Only the project that succeeded is in the results, with UP_TO_DATE after its upload.
        assertEquals(List.of(new DDProjectManager.SyncResult(shared, ProjectStatus.UP_TO_DATE)), batch.results());
        assertEquals(1, batch.failures().size());
        assertEquals("Delta", batch.failures().get(0).projectName());
        // The failure carries the project's name and a general message.
        assertEquals("Could not synchronize the project", batch.failures().get(0).error().getMessage());
        assertFalse(batch.canceled());

        // Without integration no token is ready: the job ends cancelled, not failed.
        System.setProperty("product.features", "");
        try {
            batch = UI_MANAGER.synchronizeProjects(List.of(shared));
        } finally {
            System.setProperty("product.features", "datadam");
        }
        // Nothing is attempted, so both lists are empty; the canceled flag is what tells this
        // apart from an empty success.
        assertEquals(List.of(), batch.results());
        assertEquals(List.of(), batch.failures());
        assertTrue(batch.canceled());
    }

    @Test
    void viewsListBoundProjectsThenServerOnlyOnesAndAFailedProjectFailsTheLoad() throws Exception {
        DBPProject zeta = createProject("Zeta", "z.sql", "select 1;");
        manager().shareProject(zeta, "Zeta", "on the server");
        DBPProject eta = createProject("Eta", "e.sql", "select 1;");
        manager().shareProject(eta, "Eta", null);
        // Eta is shared and then unbound, so it remains only on the server.
        manager().unbindProject(eta);
        DBPProject theta = createProject("Theta", "t.sql", "select 1;");
        manager().shareProject(theta, "Theta", null);
        // The server no longer knows the project Theta was shared as.
        Path binding = theta.getMetadataFolder().resolve("datadam.json");
        Files.writeString(binding, Files.readString(binding).replaceFirst("\"remoteProjectId\":\"[^\"]+\"",
            "\"remoteProjectId\":\"00000000-0000-0000-0000-000000000000\""));

        // Only this test's projects are kept, because the workspace and the server also hold the
        // other test's projects. Theta is listed as a local bound project missing on the server,
        // with its local description. Zeta is up to date and shows the server's description. Eta
        // and the server copy Theta was shared as are NOT_ON_DEVICE, with no description.
        List<String> views = UI_MANAGER.loadProjectViews(new ProgressMonitor()).stream()
            .filter(view -> List.of("Zeta", "Eta", "Theta").contains(view.name()))
            .map(view -> view.name() + " " + view.status() + " " + view.description())
            .toList();
        // Local bound projects in workspace order, then the server's own in server order.
        assertEquals(List.of(
            "Theta MISSING_ON_SERVER Theta project",
            "Zeta UP_TO_DATE on the server",
            "Eta NOT_ON_DEVICE null",
            "Theta NOT_ON_DEVICE null"), views);

        // A project that fails to load fails the whole load.
        Path unreadable = addUnreadableFile(zeta);
        // The same listing now reaches the unreadable file in Zeta and throws, instead of
        // returning the other views.
        DBException error = assertThrows(DBException.class, () -> UI_MANAGER.loadProjectViews(new ProgressMonitor()));
        Files.delete(unreadable);
        // The message names the project that failed.
        assertEquals("Could not load DataDam project 'Zeta'", error.getMessage());
    }
}
