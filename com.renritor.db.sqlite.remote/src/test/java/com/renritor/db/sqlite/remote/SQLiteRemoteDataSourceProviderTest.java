/*
 * Tests SQLiteRemoteDataSourceProvider, which copies an SQLite file from a remote host through an
 * SSH tunnel into a local file and uploads it back. Before each test, system properties point the
 * home folder and the SSH root into a temporary folder, so a remote path resolves under
 * folder/remote. The cases cover a download and upload round trip and change detection on either
 * side. They also cover the change counter read from the file header, a remote check that reads
 * only the header, and the error messages.
 */
package com.renritor.db.sqlite.remote;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.net.DBWTunnel;
import org.renranex.dbeaver.model.net.ssh.SSHImplementation;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class SQLiteRemoteDataSourceProviderTest {

    @TempDir
    Path folder;

    private final SQLiteRemoteDataSourceProvider provider = new SQLiteRemoteDataSourceProvider();
    private final ProgressMonitor monitor = new ProgressMonitor();
    private Path remoteHost;

    @BeforeEach
    void setUp() {
        // Set before each test so every provider call sees the temporary folder as home and as the
        // root of remote paths; the tests reach what the provider calls the remote file through
        // remoteHost.
        remoteHost = folder.resolve("remote");
        System.setProperty("host.home", folder.resolve("home").toString());
        System.setProperty("host.ssh.root", remoteHost.toString());
    }

    /**
     * The database name holds the remote path, and only with tunnel true does the container carry
     * the SSH tunnel handler that the provider requires.
     */
    private DBPDataSourceContainer container(String remotePath, boolean tunnel) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setDatabaseName(remotePath);
        DBPDataSourceContainer container = new DBPDataSourceContainer("test", configuration);
        if (tunnel) {
            container.getActiveNetworkHandlers().add(new DBWTunnel(new SSHImplementation()));
        }
        return container;
    }

    private static void execute(Path file, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    /** A file whose header holds the given change counter at offset 24. */
    private Path remoteFile(String name, int size, int counter) throws Exception {
        Path file = remoteHost.resolve(name);
        Files.createDirectories(file.getParent());
        // ByteBuffer.putInt writes big-endian into a zero-filled buffer, so the counter fills
        // bytes 24 to 27 with the high byte first.
        Files.write(file, ByteBuffer.allocate(size).putInt(24, counter).array());
        return file;
    }

    @Test
    void downloadsChecksBothSidesAndUploads() throws Exception {
        Path remote = remoteHost.resolve("data/app.db");
        Files.createDirectories(remote.getParent());
        execute(remote, "CREATE TABLE t(x)");
        DBPDataSourceContainer container = container("/data/app.db", true);

        provider.syncLocalDataSource(monitor, container);
        // After the download, the actual configuration points at a local copy while the configured
        // database name keeps the remote path.
        Path local = Path.of(container.getActualConnectionConfiguration().getDatabaseName());
        assertNotEquals(remote, local);
        assertArrayEquals(Files.readAllBytes(remote), Files.readAllBytes(local));
        assertEquals("/data/app.db", container.getConnectionConfiguration().getDatabaseName());
        assertTrue(provider.isLocalDataSourceSynchronized(monitor, container));
        assertTrue(provider.isRemoteDataSourceSynchronized(monitor, container));

        // A write to either file changes it, so each side's synchronized check turns false on its
        // own.
        execute(remote, "INSERT INTO t VALUES (1)");
        assertFalse(provider.isRemoteDataSourceSynchronized(monitor, container));
        execute(local, "INSERT INTO t VALUES (2)");
        assertFalse(provider.isLocalDataSourceSynchronized(monitor, container));

        // The upload copies the local file over the remote one, after which both checks hold
        // again.
        provider.syncRemoteDataSource(monitor, container);
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(remote));
        assertTrue(provider.isRemoteDataSourceSynchronized(monitor, container));
        assertTrue(provider.isLocalDataSourceSynchronized(monitor, container));
    }

    @Test
    void changeCounterIsReadBigEndianAtOffset24() throws Exception {
        // 0x0102 stored big-endian at offset 24 reads back as 258 and is recorded as a connection
        // property.
        remoteFile("big.db", 100, 0x0102);
        DBPDataSourceContainer container = container("big.db", true);
        provider.syncLocalDataSource(monitor, container);
        assertEquals("258", container.getActualConnectionConfiguration().getProperty("sqlite-remote-database-counter"));

        // Counter bytes missing from a short file read as zero: 01 02 00 00
        Files.write(remoteHost.resolve("short.db"), new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2});
        container = container("short.db", true);
        provider.syncLocalDataSource(monitor, container);
        // Bytes 01 02 followed by two zero bytes form 0x01020000, which is 16908288.
        assertEquals("16908288", container.getActualConnectionConfiguration().getProperty("sqlite-remote-database-counter"));
    }

    @Test
    void remoteCheckStopsDownloadAfterHeader() throws Exception {
        // Larger than one copy buffer, so the tunnel writes past the 28-byte limit and is cut off
        remoteFile("large.db", 100_000, 7);
        DBPDataSourceContainer container = container("large.db", true);
        provider.syncLocalDataSource(monitor, container);
        // Counter 7 matches the one recorded at download, so the check passes even though its read
        // is cut off after the header.
        assertTrue(provider.isRemoteDataSourceSynchronized(monitor, container));

        // Rewriting the file with counter 8 makes the same check fail.
        remoteFile("large.db", 100_000, 8);
        assertFalse(provider.isRemoteDataSourceSynchronized(monitor, container));
    }

    @Test
    void errors() throws Exception {
        DBPDataSourceContainer noTunnel = container("x.db", false);
        // A tunnel whose implementation is not SSH counts as no tunnel, and the download, the
        // remote check and the upload all refuse it.
        noTunnel.getActiveNetworkHandlers().add(new DBWTunnel("not an SSH implementation"));
        assertEquals("SSH tunnel is not configured",
            assertThrows(DBException.class, () -> provider.syncLocalDataSource(monitor, noTunnel)).getMessage());
        assertThrows(DBException.class, () -> provider.isRemoteDataSourceSynchronized(monitor, noTunnel));
        assertThrows(DBException.class, () -> provider.syncRemoteDataSource(monitor, noTunnel));

        // A remote path with no file behind it fails the download with the retrieval message.
        DBPDataSourceContainer missing = container("missing.db", true);
        assertEquals("Error retrieving remote database file",
            assertThrows(DBException.class, () -> provider.syncLocalDataSource(monitor, missing)).getMessage());

        remoteFile("gone.db", 100, 1);
        DBPDataSourceContainer gone = container("gone.db", true);
        provider.syncLocalDataSource(monitor, gone);
        // Deleting the file after a successful download makes the later remote check fail with the
        // same message.
        Files.delete(remoteHost.resolve("gone.db"));
        assertEquals("Error retrieving remote database file",
            assertThrows(DBException.class, () -> provider.isRemoteDataSourceSynchronized(monitor, gone)).getMessage());
    }
}
