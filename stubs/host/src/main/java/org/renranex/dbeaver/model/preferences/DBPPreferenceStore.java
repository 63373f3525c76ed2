/* Host platform stand-in: the platform's preference store, a properties file in the host's home folder. */
package org.renranex.dbeaver.model.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class DBPPreferenceStore {

    private final Path file;
    private final Properties values = new Properties();

    public DBPPreferenceStore(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read preferences " + file, e);
            }
        }
    }

    public synchronized boolean getBoolean(String name) {
        // A name that was never set gives false, since this store keeps no defaults; the
        // platform's store falls back to a registered default.
        return Boolean.parseBoolean(values.getProperty(name));
    }

    public synchronized void setValue(String name, boolean value) {
        values.setProperty(name, String.valueOf(value));
    }

    public synchronized void save() throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            values.store(out, null);
        }
    }
}
