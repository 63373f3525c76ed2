/*
 * Host platform stand-in: the running platform. Its folders lie under the folder named by the
 * system property "host.home" (default: a "host" folder in the system temp folder).
 */
package org.renranex.dbeaver.runtime;

import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DBPPlatform {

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
}
