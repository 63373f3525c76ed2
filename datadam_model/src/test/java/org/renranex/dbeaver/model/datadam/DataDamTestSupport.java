/*
 * Base class for the sync tests. Before each test it starts a fresh service in this process and
 * publishes its address through a system property, and it stops the service after the test. Tests
 * switch workspaces by setting the host workspace property and reloading the shared access
 * singleton, so state carries from one open call to the next only through what the chosen
 * workspace folder holds. signedIn chains open, sign-in and key import, then returns the project
 * manager for the resulting key bundle. write and read resolve paths against a project's folder.
 */
package org.renranex.dbeaver.model.datadam;

import com.renritor.stubs.datadam.DataDamService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

/**
 * Starts the DataDam stand-in in this process and opens workspaces the way the host does.
 */
public abstract class DataDamTestSupport {

    protected static final String PHRASE = "river stone lamp";

    /**
     * One singleton serves every test and every workspace, and open reloads it from whichever
     * workspace was chosen last.
     */
    protected final DDDesktopAccessService access = DDDesktopAccessService.getInstance();

    @TempDir
    protected Path folder;

    protected DataDamService service;

    @BeforeEach
    void startService() throws Exception {
        // A one-hour token lifetime keeps tests clear of expiry, unless a test restarts the
        // service with its own lifetime.
        service = startService(Duration.ofHours(1));
    }

    @AfterEach
    void stopService() {
        service.stop();
    }

    protected DataDamService startService(Duration tokenLifetime) throws Exception {
        DataDamService started = DataDamService.start(0, "alice", "Acme", tokenLifetime);
        // The client finds the service through this property, so it must be set before any
        // sign-in, and each restart overwrites it with the new address.
        System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, started.getUrl());
        return started;
    }

    /** Starts the host on workspace "name" and loads the access state kept there. */
    protected void open(String name) throws Exception {
        // The property must be set before load, which reads the stored state of the folder it
        // names; the folder sits under the per-test temporary directory, so a new test starts with
        // no saved state.
        System.setProperty("host.workspace", folder.resolve(name).toString());
        access.load();
    }

    /** Opens the workspace, signs in and imports the keys. */
    protected DDProjectManager signedIn(String name) throws Exception {
        open(name);
        access.signIn(new ProgressMonitor());
        // Import needs a signed-in session first, and every test uses the same phrase, so each
        // workspace gets an equal bundle.
        access.importKeys(PHRASE);
        return DDProjectManager.getInstance(access.getKeyBundle());
    }

    protected static void write(DBPProject project, String path, String text) throws Exception {
        Path file = project.getAbsolutePath().resolve(path);
        // Missing parent folders are created, so nested paths such as old/notes.txt can be
        // written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    protected static String read(DBPProject project, String path) throws Exception {
        return Files.readString(project.getAbsolutePath().resolve(path));
    }
}
