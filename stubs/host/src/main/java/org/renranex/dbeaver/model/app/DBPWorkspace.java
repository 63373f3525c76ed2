/* Host platform stand-in: the user's workspace, a real folder on disk; each folder in it is a project. */
package org.renranex.dbeaver.model.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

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

    public List<DBPProject> getProjects() {
        try (Stream<Path> folders = Files.list(Files.createDirectories(folder))) {
            // Any visible subfolder counts as a project here; the real workspace lists only the
            // projects registered with it.
            return folders
                .filter(path -> Files.isDirectory(path) && !path.getFileName().toString().startsWith("."))
                .sorted()
                .map(path -> new DBPProject(path))
                .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DBPProject getProject(String name) {
        Path path = folder.resolve(name);
        return Files.isDirectory(path) ? new DBPProject(path) : null;
    }

    public DBPProject createProject(String name, String description) {
        try {
            DBPProject project = new DBPProject(Files.createDirectories(folder.resolve(name)));
            project.setDescription(description);
            return project;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
