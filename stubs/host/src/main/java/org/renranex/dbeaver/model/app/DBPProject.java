/*
 * Host platform stand-in: a project of the workspace, a folder named after the project. Its
 * description lies in the file ".dbeaver/description" of that folder.
 */
package org.renranex.dbeaver.model.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DBPProject {

    private final Path folder;

    public DBPProject(Path folder) {
        this.folder = folder;
    }

    public String getName() {
        return folder.getFileName().toString();
    }

    public String getDescription() {
        Path file = getMetadataFolder().resolve("description");
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setDescription(String description) {
        try {
            Path file = Files.createDirectories(getMetadataFolder()).resolve("description");
            if (description == null) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file, description);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path getAbsolutePath() {
        return folder;
    }

    /** The project's own settings folder, ".dbeaver", which holds no project content. */
    public Path getMetadataFolder() {
        return folder.resolve(".dbeaver");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DBPProject project && folder.equals(project.folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
