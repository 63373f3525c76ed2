/*
 * Runs Cloudflare D1 management calls and translates their failures into messages for the user.
 * list and discoverDatabases build a fresh CloudflareD1Client from a connection configuration and
 * execute it inside run. run registers a blocking object with the progress monitor, so cancelling
 * interrupts the calling thread, and it turns any SQLException into a DBException whose message
 * errorMessage picks. availableDatabases makes no API call and reads only the catalogs already
 * loaded in the data source.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1ConnectionSettings;
import org.renranex.dbeaver.ext.cloudflare.d1.internal.CloudflareD1ModelMessages;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.DBRBlockingObject;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Provides Cloudflare D1 administration entry points backed by the HTTP management client.
 */
public final class CloudflareD1ConnectionAdapter {

    /**
     * Pairs a database ID with its display name; discoverDatabases builds these from API results
     * and availableDatabases from loaded catalogs.
     */
    public record DatabaseChoice(@NotNull String id, @NotNull String name) {
    }

    /**
     * Matched against the API's read_replication mode after the client upper-cases it.
     */
    public enum ReplicationMode {
        AUTO,
        DISABLED
    }

    /**
     * Public unit of work for run; any SQLException it throws is converted by run.
     */
    @FunctionalInterface
    public interface AdministrationAction<T> {
        T execute() throws SQLException;
    }

    @FunctionalInterface
    private interface ClientAction<T> {
        T execute(@NotNull CloudflareD1Client client) throws SQLException;
    }

    private CloudflareD1ConnectionAdapter() {
    }

    /**
     * Reads the actual connection configuration at call time, both to build the client and to
     * choose the database scope.
     */
    @NotNull
    public static List<CloudflareD1Database> list(
        @NotNull DBRProgressMonitor monitor,
        @NotNull CloudflareD1DataSource dataSource
    ) throws DBException {
        return call(
            monitor,
            dataSource,
            client -> listDatabases(client, dataSource.getContainer().getActualConnectionConfiguration())
        );
    }

    /**
     * Without a DATABASE_IDS property, every database in the account is listed. Otherwise the
     * string serializeScope returns is split on commas, and each ID is fetched with its own
     * request, in that order. One failed lookup aborts the whole list.
     */
    @NotNull
    static List<CloudflareD1Database> listDatabases(
        @NotNull CloudflareD1Client client,
        @NotNull DBPConnectionConfiguration configuration
    ) throws SQLException {
        final String scope = configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS);
        if (scope == null || scope.isBlank()) {
            return client.listDatabases();
        }
        final String selected = CloudflareD1ConnectionSettings.serializeScope(
            configuration.getDatabaseName(),
            scope
        );
        final List<CloudflareD1Database> databases = new ArrayList<>();
        for (String databaseId : selected.split(",")) {
            databases.add(client.getDatabase(databaseId));
        }
        return List.copyOf(databases);
    }

    /**
     * Lists every database of the account from the given configuration, ignores any DATABASE_IDS
     * scope, and needs no data source.
     */
    @NotNull
    public static List<DatabaseChoice> discoverDatabases(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPConnectionConfiguration configuration
    ) throws DBException {
        return run(monitor, () -> CloudflareD1Client.from(configuration)
            .listDatabases()
            .stream()
            .map(database -> new DatabaseChoice(database.id(), database.name()))
            .toList());
    }

    /**
     * Returns only CloudflareD1Catalog entries among the loaded catalogs; a null catalog list
     * gives an empty list.
     */
    @NotNull
    public static List<DatabaseChoice> availableDatabases(
        @NotNull DBRProgressMonitor monitor,
        @NotNull CloudflareD1DataSource dataSource
    ) throws DBException {
        if (monitor.isCanceled()) {
            throw new DBException(CloudflareD1ModelMessages.error_cancelled);
        }
        final List<GenericCatalog> catalogs = dataSource.getCatalogs();
        if (catalogs == null) {
            return List.of();
        }
        return catalogs.stream()
            .filter(CloudflareD1Catalog.class::isInstance)
            .map(CloudflareD1Catalog.class::cast)
            .map(catalog -> new DatabaseChoice(catalog.requireDatabaseId(), catalog.getName()))
            .toList();
    }

    /**
     * The checks run in a fixed order and the first match wins. A 401 carries state 28000 but
     * matches "HTTP 401" first, so it becomes an authentication error, while a 403 falls through
     * to the permission message. A non-JSON body also puts the status in its message, so an HTML
     * 404 page still maps to not found.
     */
    @NotNull
    static String errorMessage(@NotNull SQLException e) {
        final String state = e.getSQLState();
        final String message = e.getMessage() == null ? "" : e.getMessage();
        if ("HY008".equals(state)) {
            return CloudflareD1ModelMessages.error_cancelled;
        }
        if ("HYT00".equals(state)) {
            return CloudflareD1ModelMessages.error_timeout;
        }
        if (message.contains("HTTP 401")) {
            return CloudflareD1ModelMessages.error_authentication;
        }
        if ("28000".equals(state) || message.contains("HTTP 403")) {
            return CloudflareD1ModelMessages.error_permission;
        }
        if (message.contains("HTTP 404") || "3D000".equals(state)) {
            return CloudflareD1ModelMessages.error_not_found;
        }
        if (message.contains("HTTP 429")) {
            return CloudflareD1ModelMessages.error_rate_limit;
        }
        return CloudflareD1ModelMessages.error_request;
    }

    /**
     * Creates the client inside the action, so configuration errors from CloudflareD1Client.from
     * are reported through run like any other SQLException.
     */
    @Nullable
    private static <T> T call(
        @NotNull DBRProgressMonitor monitor,
        @NotNull CloudflareD1DataSource dataSource,
        @NotNull ClientAction<T> action
    ) throws DBException {
        return run(
            monitor,
            () -> action.execute(CloudflareD1Client.from(
                dataSource.getContainer().getActualConnectionConfiguration()
            ))
        );
    }

    /**
     * Refuses to start when the monitor is already cancelled. While the action runs, cancelling
     * interrupts this thread; an HTTP send then fails with state HY008, which errorMessage turns
     * into the cancelled message.
     */
    @Nullable
    public static <T> T run(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AdministrationAction<T> action
    ) throws DBException {
        if (monitor.isCanceled()) {
            throw new DBException(CloudflareD1ModelMessages.error_cancelled);
        }
        final Thread operationThread = Thread.currentThread();
        // Cleared in finally, so a late cancel does not interrupt the thread after the action has
        // returned and the thread has moved on.
        final AtomicBoolean active = new AtomicBoolean(true);
        monitor.startBlock(
            new DBRBlockingObject() {
                public void cancelBlock(DBRProgressMonitor progressMonitor, Thread blockedThread) {
                    if (active.get()) {
                        operationThread.interrupt();
                    }
                }

                public Thread getBlockThread() {
                    return operationThread;
                }
            },
            CloudflareD1ModelMessages.task_administration
        );
        try {
            return action.execute();
        } catch (SQLException e) {
            // Only the mapped message is kept; the SQLException's own text and cause are not
            // passed on.
            throw new DBException(errorMessage(e));
        } finally {
            active.set(false);
            // Runs after the flag is cleared, whether the action returned or threw.
            monitor.endBlock();
        }
    }
}
