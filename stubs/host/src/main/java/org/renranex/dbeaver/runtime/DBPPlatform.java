/*
 * Host platform stand-in: the running platform. Its folders lie under the folder named by the
 * system property "host.home" (default: a "host" folder in the system temp folder). The workspace
 * is the folder named by the system property "host.workspace" (default: "workspace" in that home).
 */
package org.renranex.dbeaver.runtime;

import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DBPPlatform {

    private DBPPreferenceStore preferenceStore;

    public static Path getHomeFolder() {
        return Path.of(System.getProperty("host.home", System.getProperty("java.io.tmpdir") + "/host"));
    }

    public Path getTempFolder(DBRProgressMonitor monitor, String name) {
        try {
            return Files.createDirectories(getHomeFolder().resolve("temp").resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized DBPPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new DBPPreferenceStore(getHomeFolder().resolve("preferences.properties"));
        }
        return preferenceStore;
    }

    public DBPWorkspace getWorkspace() {
        String folder = System.getProperty("host.workspace");
        return new DBPWorkspace(folder == null ? getHomeFolder().resolve("workspace") : Path.of(folder));
    }
}
