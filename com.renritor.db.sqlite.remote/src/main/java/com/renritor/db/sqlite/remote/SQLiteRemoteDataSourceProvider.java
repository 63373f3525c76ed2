/*
 * Keeps a local copy of a remote SQLite database file in step with the remote file, which is
 * reached through an SSH tunnel among the data source's active network handlers.
 * syncLocalDataSource downloads the file into a temp folder, points the actual connection
 * configuration at the copy, and records the remote path and the header change counter as
 * configuration properties. syncRemoteDataSource uploads the copy back and records the counter
 * again. The two isSynchronized checks compare that recorded counter with the one read from the
 * local file or from the start of the remote file, so syncLocalDataSource must run first to set
 * the properties they read.
 */
package com.renritor.db.sqlite.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteDataSourceProvider;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDataSourceProviderSynchronizable;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.net.DBWNetworkHandler;
import org.renranex.dbeaver.model.net.DBWTunnel;
import org.renranex.dbeaver.model.net.ssh.SSHImplementation;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.utils.GeneralUtils;

public class SQLiteRemoteDataSourceProvider extends SQLiteDataSourceProvider implements DBPDataSourceProviderSynchronizable {
    /**
     * Both properties live on the actual configuration; the counter is stored as a decimal string.
     */
    private static final String PROP_REMOTE_DATABASE_FILE = "sqlite-remote-database-file";
    private static final String PROP_REMOTE_DATABASE_COUNTER = "sqlite-remote-database-counter";

    @Override
    public void syncLocalDataSource(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        final SSHImplementation tunnel;
        final DBPConnectionConfiguration configuration;
        final DBPConnectionConfiguration actualConfiguration;
        final Path localFilePath;

        tunnel = getTunnel(container);

        configuration = container.getConnectionConfiguration();
        actualConfiguration = container.getActualConnectionConfiguration();
        // The name depends only on the container id, so each download for the same data source
        // overwrites the same temp file.
        localFilePath = DBWorkbench
                .getPlatform()
                .getTempFolder(monitor, "sqlite-remote-database")
                .resolve(container.getId() + ".db");

        try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(localFilePath))) {
            monitor.beginTask("Download remote database file", 1);
            tunnel.getFile(configuration.getDatabaseName(), os, monitor);
            monitor.worked(1);
            // Make sure the header is on disk before reading the change counter
            os.flush();

            // Only the actual configuration is redirected to the copy, so the plain configuration
            // keeps the remote path for the next download.
            actualConfiguration.setDatabaseName(localFilePath.toAbsolutePath().toString());
            actualConfiguration.setProperty(PROP_REMOTE_DATABASE_FILE, configuration.getDatabaseName());
            actualConfiguration.setProperty(PROP_REMOTE_DATABASE_COUNTER, String.valueOf(getChangeCounter(localFilePath)));
        } catch (final IOException e) {
            throw new DBException("Error retrieving remote database file", e);
        } finally {
            monitor.done();
        }
    }

    @Override
    public void syncRemoteDataSource(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        final SSHImplementation tunnel;
        final DBPConnectionConfiguration configuration;
        final Path localFilePath;

        tunnel = getTunnel(container);

        // Here the database name is the local copy path that syncLocalDataSource wrote.
        configuration = container.getActualConnectionConfiguration();
        localFilePath = Path.of(configuration.getDatabaseName());

        try (InputStream is = new BufferedInputStream(Files.newInputStream(localFilePath))) {
            monitor.beginTask("Upload local database file", 1);
            tunnel.putFile(is, configuration.getProperty(PROP_REMOTE_DATABASE_FILE), monitor);
            monitor.worked(1);
        } catch (final IOException e) {
            throw new DBException("Error uploading local database file", e);
        } finally {
            monitor.done();
        }

        // After a successful upload the remote file matches the copy, so the copy's counter
        // becomes the new baseline for isRemoteDataSourceSynchronized; a failed upload throws
        // before this line and leaves the old baseline.
        configuration.setProperty(PROP_REMOTE_DATABASE_COUNTER, String.valueOf(getChangeCounter(localFilePath)));
    }

    @Override
    public boolean isLocalDataSourceSynchronized(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        final DBPConnectionConfiguration configuration;
        final Path localFilePath;
        final int actualFileCounter;

        configuration = container.getActualConnectionConfiguration();
        localFilePath = Path.of(configuration.getDatabaseName());

        try {
            monitor.beginTask("Read local database file", 1);
            actualFileCounter = getChangeCounter(localFilePath);
            monitor.worked(1);
        } finally {
            monitor.done();
        }

        // True while the copy's header counter still equals the one recorded at the last download
        // or upload.
        return actualFileCounter == Integer.parseInt(configuration.getProperty(PROP_REMOTE_DATABASE_COUNTER));
    }

    @Override
    public boolean isRemoteDataSourceSynchronized(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        final SSHImplementation tunnel;
        final DBPConnectionConfiguration configuration;
        final ByteBuffer buffer;
        final int actualFileCounter;
        final int cachedFileCounter;

        tunnel = getTunnel(container);

        configuration = container.getActualConnectionConfiguration();

        // Only the first 28 bytes of the header are needed: the change counter lives at offset 24
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(28)) {

            // The limit stream forwards 28 bytes and then throws on the next write, which ends the
            // transfer early instead of fetching the whole file.
            try (LimitOutputStream limit = new LimitOutputStream(os, 28)) {
                monitor.beginTask("Download remote database file", 1);
                tunnel.getFile(configuration.getProperty(PROP_REMOTE_DATABASE_FILE), limit, monitor);
                monitor.worked(1);
            } catch (final IOException e) {
                // The tunnel may wrap the stream's exception, so the root cause tells the
                // deliberate stop apart from a real transfer error.
                if (!(GeneralUtils.getRootCause(e) instanceof LimitReachedException)) {
                    throw new DBException("Error retrieving remote database file", e);
                }
            } finally {
                monitor.done();
            }

            // ByteBuffer reads big-endian by default, matching the SQLite header; if fewer than 24
            // bytes arrived position throws IllegalArgumentException, and fewer than 28 make
            // getInt throw BufferUnderflowException.
            buffer = ByteBuffer.wrap(os.toByteArray()).position(24);
            actualFileCounter = buffer.getInt();
        } catch (final IOException e) {
            throw new DBException("Error retrieving remote database file", e);
        }

        cachedFileCounter = Integer.parseInt(configuration.getProperty(PROP_REMOTE_DATABASE_COUNTER));

        return actualFileCounter == cachedFileCounter;
    }

    @NotNull
    private SSHImplementation getTunnel(
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        // The first active tunnel whose implementation is an SSHImplementation is used; other
        // handlers are skipped.
        for (final DBWNetworkHandler handler : container.getActiveNetworkHandlers()) {
            if (handler instanceof DBWTunnel) {
                final DBWTunnel tunnel = (DBWTunnel) handler;
                final Object implementation = tunnel.getImplementation();

                if (implementation instanceof SSHImplementation) {
                    return (SSHImplementation) implementation;
                }
            }
        }

        // Every method that transfers data needs this tunnel; isLocalDataSourceSynchronized reads
        // only the local file and does not call it.
        throw new DBException("SSH tunnel is not configured");
    }

    private static int getChangeCounter(
        @NotNull Path path
    ) throws DBException {
        final ByteBuffer buffer;

        // Four bytes hold the 32-bit counter.
        buffer = ByteBuffer.allocate(4);

        // SQLite stores the file change counter at header offset 24
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            channel.position(24L);
            channel.read(buffer);
        } catch (final IOException e) {
            throw new DBException("Error reading database file", e);
        }

        // Rewinding to 0 makes getInt read the four bytes just filled, big-endian; for example
        // bytes 00 00 01 02 give 258.
        return buffer.position(0).getInt();
    }

    /**
     * Used only as a marker for the deliberate stop in LimitOutputStream.
     */
    private static class LimitReachedException extends IOException {
    }

    private static class LimitOutputStream extends FilterOutputStream {
        private final int limit;
        /**
         * Number of bytes already passed to the wrapped stream; never exceeds limit.
         */
        private int count;

        public LimitOutputStream(
            @NotNull OutputStream out,
            int limit
        ) {
            super(out);

            this.limit = limit;

            count = 0;
        }

        @Override
        public void write(int b) throws IOException {
            // Single bytes pass while under the limit; once count reaches limit every write
            // throws.
            if (count < limit) {
                out.write(b);
                count++;
            } else {
                throw new LimitReachedException();
            }
        }

        @Override
        public void write(
            @NotNull byte[] b,
            int off,
            int len
        ) throws IOException {
            // A chunk that crosses the limit is cut without an exception: with limit 28 and count
            // 20, a 16-byte write forwards 8 bytes and sets count to 28, and only the next write
            // throws.
            if (count < limit) {
                int min = Math.min(limit - count, len);

                out.write(b, off, min);

                count += min;
            } else {
                throw new LimitReachedException();
            }
        }
    }
}
