/* Host platform stand-in: the user's workspace, a real folder on disk. */
package org.renranex.dbeaver.model.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DBPWorkspace {

    private final Path folder;

    public DBPWorkspace(Path folder) {
        this.folder = folder;
    }

    public Path getAbsolutePath() {
        return folder;
    }

    public Path getMetadataFolder() {
        try {
            return Files.createDirectories(folder.resolve(".metadata"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
