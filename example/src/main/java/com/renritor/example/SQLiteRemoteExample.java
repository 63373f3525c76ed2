/*
 * Builds a one-row SQLite file inside the folder given first, then drives the remote SQLite
 * provider through a full round trip and prints row counts and both sync checks after each step.
 * The first sync runs with no network handler and only prints any DBException; an SSH tunnel is
 * then added to the container's active handlers and the same container is reused for every later
 * call. After the pull, the remote file and the local copy are each changed on their own, and
 * finally the local copy is pushed back with syncRemoteDataSource. The helpers execute and count
 * open a fresh JDBC connection per call.
 */
package com.renritor.example;

import com.renritor.db.sqlite.remote.SQLiteRemoteDataSourceProvider;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.net.DBWTunnel;
import org.renranex.dbeaver.model.net.ssh.SSHImplementation;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Does the host's part for the remote SQLite plug-in. The folder given first plays the remote
 * host reached over the SSH tunnel; a real SQLite file is made in it at the given remote path.
 * Usage: SQLiteRemoteExample REMOTE_HOST_FOLDER [REMOTE_PATH]
 */
public class SQLiteRemoteExample {

    public static void main(String[] args) throws Exception {
        // The property holds the absolute form of the first argument and is set before any
        // provider or tunnel object is created.
        System.setProperty("host.ssh.root", Path.of(args[0]).toAbsolutePath().toString());
        String remotePath = args.length > 1 ? args[1] : "/data/notes.db";
        // Path.of joins the parts, so a remote path that starts with a slash still lands inside
        // the folder: folder "host" and "/data/notes.db" give "host/data/notes.db".
        Path remoteFile = Path.of(args[0], remotePath);
        Files.createDirectories(remoteFile.getParent());
        // A file left by an earlier run is removed, since the CREATE TABLE below would fail on a
        // table that already exists.
        Files.deleteIfExists(remoteFile);
        execute(remoteFile, "CREATE TABLE note(text TEXT)", "INSERT INTO note VALUES ('made on the remote host')");

        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // The database name holds the remote path, not the local file the example just wrote.
        configuration.setDatabaseName(remotePath);
        DBPDataSourceContainer container = new DBPDataSourceContainer("remote-notes", configuration);
        SQLiteRemoteDataSourceProvider provider = new SQLiteRemoteDataSourceProvider();
        DBRProgressMonitor monitor = new ProgressMonitor();

        try {
            // This call runs before any network handler is added; a DBException is printed and the
            // run goes on.
            provider.syncLocalDataSource(monitor, container);
        } catch (DBException e) {
            System.out.println("without a tunnel: " + e.getMessage());
        }
        // The tunnel is added to the container's own handler list, so every later provider call
        // sees it.
        container.getActiveNetworkHandlers().add(new DBWTunnel(new SSHImplementation()));

        provider.syncLocalDataSource(monitor, container);
        // After a pull, the local copy's path is read from the actual connection configuration,
        // not from the configuration built above.
        Path localFile = Path.of(container.getActualConnectionConfiguration().getDatabaseName());
        System.out.println("syncLocalDataSource: local copy " + localFile + ", rows " + count(localFile));
        System.out.println("isLocalDataSourceSynchronized: " + provider.isLocalDataSourceSynchronized(monitor, container));
        System.out.println("isRemoteDataSourceSynchronized: " + provider.isRemoteDataSourceSynchronized(monitor, container));

        // Only the remote file changes here: it goes from one row to two while the local copy
        // keeps one.
        execute(remoteFile, "INSERT INTO note VALUES ('changed on the remote host')");
        System.out.println("remote file changed, rows " + count(remoteFile));
        System.out.println("isRemoteDataSourceSynchronized: " + provider.isRemoteDataSourceSynchronized(monitor, container));

        // Two rows are added to the local copy only, taking it from one row to three.
        execute(localFile, "INSERT INTO note VALUES ('changed in the local copy')", "INSERT INTO note VALUES ('and again')");
        System.out.println("local copy changed, rows " + count(localFile));
        System.out.println("isLocalDataSourceSynchronized: " + provider.isLocalDataSourceSynchronized(monitor, container));

        // The local copy is pushed back, and the same three checks are printed again.
        provider.syncRemoteDataSource(monitor, container);
        System.out.println("syncRemoteDataSource: remote rows " + count(remoteFile));
        System.out.println("isRemoteDataSourceSynchronized: " + provider.isRemoteDataSourceSynchronized(monitor, container));
        System.out.println("isLocalDataSourceSynchronized: " + provider.isLocalDataSourceSynchronized(monitor, container));
    }

    /**
     * Opening a SQLite JDBC connection creates the file if it is missing, which is how the first
     * call makes the remote file. Statements run in order, each committed on its own under the
     * driver's default auto-commit, and the first failure stops the rest.
     */
    private static void execute(Path file, String... sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = connection.createStatement()) {
            for (String line : sql) {
                statement.executeUpdate(line);
            }
        }
    }

    /**
     * Used on either file to show the effect of each step; it throws SQLException if the note
     * table does not exist.
     */
    private static int count(Path file) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             ResultSet resultSet = connection.createStatement().executeQuery("SELECT count(*) FROM note")) {
            return resultSet.getInt(1);
        }
    }
}
