/*
 * Exercises project sharing between workspaces "a" and "b" under one account. Each test first
 * shares a project from a and imports it on b. It then switches workspaces to check sync status,
 * two-way synchronization, encryption of uploaded files, conflicts settled each way, renaming,
 * unbinding, refused repeats and a project gone from the server. The manager field is reused in
 * both workspaces, so a status check means something only after the workspace holding that project
 * has been opened, which onDesk does in one step.
 */
package org.renranex.dbeaver.model.datadam.sync.project;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.renritor.datadam.share.api.model.DDSharedProject;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.DataDamTestSupport;
import org.renranex.dbeaver.runtime.DBWorkbench;

class DDProjectManagerTest extends DataDamTestSupport {

    private DDProjectManager manager;
    private DBPProject local;
    private DBPProject remote;
    private DDSharedProject shared;

    /** Shares a project from desk "a" and imports it on desk "b"; desk "a" stays open. */
    private void shareOnTwoDesks() throws Exception {
        // Desk b is signed in first so its keys already exist for the later import, and the
        // manager that is kept belongs to desk a.
        manager = signedIn("b");
        manager = signedIn("a");
        local = DBWorkbench.getPlatform().getWorkspace().createProject("Sales", "Reports");
        write(local, "report.sql", "select 1;");
        write(local, "old/notes.txt", "notes");
        // Before sharing, the new project has no binding.
        assertEquals(ProjectStatus.NOT_SYNC, manager.calculateSyncStatus(local));
        shared = manager.shareProject(local, "Sales EU", "Shared reports");
        // The import runs in b's workspace, then a is reopened so that every test starts there.
        open("b");
        remote = manager.importProject(shared);
        open("a");
    }

    private ProjectStatus onDesk(String desk, DBPProject project) throws Exception {
        open(desk);
        return manager.calculateSyncStatus(project);
    }

    @Test
    void shareImportAndSynchronizeBothWays() throws Exception {
        shareOnTwoDesks();
        assertEquals(ProjectStatus.UP_TO_DATE, manager.calculateSyncStatus(local));
        assertEquals(List.of("Sales EU"), manager.getRemoteProjects().stream().map(DDSharedProject::name).toList());
        DDProjectManager.LocalProjectInfo info = manager.getLocalProject(local);
        assertEquals(shared.id(), info.remoteProjectId());
        // Sharing records the server's latest revision as the last synced one.
        assertEquals(shared.lastRevision(), info.lastSyncedRevision());
        assertEquals("Sales EU", remote.getName());
        assertEquals("select 1;", read(remote, "report.sql"));

        write(local, "report.sql", "select 2;");
        // A deleted file counts as a local change too, and the sync below must carry that deletion
        // over to b.
        Files.delete(local.getAbsolutePath().resolve("old/notes.txt"));
        assertEquals(ProjectStatus.LOCAL_CHANGES, manager.calculateSyncStatus(local));
        assertEquals(ProjectStatus.UP_TO_DATE, manager.synchronizeProject(local).status());
        assertEquals(ProjectStatus.UP_TO_DATE, manager.calculateSyncStatus(local));

        // Desk b has not pulled the upload yet, so it sees server changes.
        assertEquals(ProjectStatus.SERVER_CHANGES, onDesk("b", remote));
        assertEquals(ProjectStatus.UP_TO_DATE, manager.synchronizeProject(remote).status());
        assertEquals("select 2;", read(remote, "report.sql"));
        assertFalse(Files.exists(remote.getAbsolutePath().resolve("old/notes.txt")));
        assertEquals(ProjectStatus.UP_TO_DATE, manager.calculateSyncStatus(remote));
    }

    @Test
    void uploadedContentIsEncryptedWithTheKeyBundle() throws Exception {
        shareOnTwoDesks();
        // The raw stored content is fetched through the service client; files arrive as Base64
        // text keyed by path, and the decoded bytes hold no plain text until the key bundle
        // decrypts them.
        JsonObject content = access.getServiceClient().call("GET", "/projects/" + shared.id() + "/content", null, JsonObject.class);
        byte[] stored = Base64.getDecoder().decode(content.getAsJsonObject("files").get("report.sql").getAsString());
        assertFalse(new String(stored).contains("select 1;"));
        assertEquals("select 1;", new String(access.getKeyBundle().decrypt(stored)));
    }

    @Test
    void conflictIsReportedAndResolvedEachWay() throws Exception {
        shareOnTwoDesks();
        // Both resolutions run on the same shared pair, and each round starts from the state the
        // previous round left.
        for (ConflictResolution resolution : ConflictResolution.values()) {
            write(local, "report.sql", "local " + resolution);
            open("b");
            // Desk b edits the same file, adds another and uploads them, so a's unsynced edit now
            // conflicts.
            write(remote, "report.sql", "server " + resolution);
            write(remote, "extra.sql", "extra");
            assertEquals(ProjectStatus.UP_TO_DATE, manager.synchronizeProject(remote).status());

            assertEquals(ProjectStatus.CONFLICT, onDesk("a", local));
            // A sync in conflict only reports the conflict and leaves the local file as it was.
            assertEquals(ProjectStatus.CONFLICT, manager.synchronizeProject(local).status());
            assertEquals("local " + resolution, read(local, "report.sql"));
            // Revisions after a's last synced revision give the server's latest change with its
            // files and author, and they list the locally changed files separately.
            DDProjectManager.ProjectRevisions revisions = manager.getProjectRevisions(
                local, manager.getLocalProject(local).lastSyncedRevision(), null);
            assertEquals(List.of("extra.sql", "report.sql"), revisions.serverRevisions().getLast().files());
            assertEquals("alice", revisions.serverRevisions().getLast().author());
            assertEquals(List.of("report.sql"), revisions.localChanges());

            assertEquals(ProjectStatus.UP_TO_DATE, manager.resolveConflict(local, resolution));
            assertEquals(ProjectStatus.UP_TO_DATE, manager.calculateSyncStatus(local));
            // Taking the local version keeps a's text and leaves extra.sql absent; taking the
            // server version brings both server files.
            boolean useLocal = resolution == ConflictResolution.USE_LOCAL_VERSION;
            assertEquals((useLocal ? "local " : "server ") + resolution, read(local, "report.sql"));
            assertEquals(!useLocal, Files.exists(local.getAbsolutePath().resolve("extra.sql")));

            // If a's version won, it was uploaded, so b now lags behind; otherwise b is already
            // current.
            assertEquals(useLocal ? ProjectStatus.SERVER_CHANGES : ProjectStatus.UP_TO_DATE, onDesk("b", remote));
            manager.synchronizeProject(remote);
            assertEquals(read(local, "report.sql"), read(remote, "report.sql"));
            assertEquals(!useLocal, Files.exists(remote.getAbsolutePath().resolve("extra.sql")));
            // Switching back to a sets up the next round.
            open("a");
        }
    }

    @Test
    void updateUnbindAndRefusedOperations() throws Exception {
        shareOnTwoDesks();
        // Passing null as the description clears it, as the re-read list shows.
        DDSharedProject renamed = manager.updateProject(shared, "Sales US", null);
        assertEquals("Sales US", renamed.name());
        assertNull(manager.getRemoteProjects().getFirst().description());

        DBException twice = assertThrows(DBException.class, () -> manager.shareProject(local, "Again", null));
        assertTrue(twice.getMessage().contains("already shared"));
        open("b");
        // Importing again on b is refused because the shared project already has a local copy
        // there.
        DBException clash = assertThrows(DBException.class, () -> manager.importProject(shared));
        assertTrue(clash.getMessage().contains("already has a project"));

        // Unbinding removes only the local link: the shared project stays on the server and the
        // files stay on disk.
        manager.unbindProject(remote);
        assertEquals(ProjectStatus.NOT_SYNC, manager.calculateSyncStatus(remote));
        assertNull(manager.getLocalProject(remote).remoteProjectId());
        assertEquals(ProjectStatus.NOT_SYNC, manager.synchronizeProject(remote).status());
        assertEquals(1, manager.getRemoteProjects().size());
        assertTrue(Files.exists(remote.getAbsolutePath().resolve("report.sql")));
    }

    @Test
    void projectGoneFromTheServerIsMissingOnServer() throws Exception {
        shareOnTwoDesks();
        // The restarted service no longer has the shared project, so a's binding points at
        // nothing; signing in again is needed against the new instance.
        service.stop();
        service = startService(Duration.ofHours(1));
        manager = signedIn("a");
        assertEquals(ProjectStatus.MISSING_ON_SERVER, manager.calculateSyncStatus(local));
        assertEquals(ProjectStatus.MISSING_ON_SERVER, manager.synchronizeProject(local).status());
    }
}
