/*
 * Keeps the default catalog of a JDBC execution context for a Cloudflare D1 connection, caching
 * its name in catalogName and resolving it to a catalog object through the data source when asked.
 * A context built from a CloudflareD1Instance carries that instance's database id and is pinned to
 * it: switches to other databases are refused, bootstrap catalog settings are skipped, and
 * defaults are only read back from the session. Schemas are not used, so every schema accessor
 * gives null. catalogName changes only in setDefaultCatalog and refreshDefaults, each time after a
 * session call succeeds.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericExecutionContext;
import org.renranex.dbeaver.ext.generic.model.GenericSchema;
import org.renranex.dbeaver.model.DBUtils;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.exec.DBCCachedContextDefaults;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCExecutionPurpose;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

final class CloudflareD1ExecutionContext extends GenericExecutionContext {

    private static final String URL_PREFIX = "jdbc:dbeaver:d1://";

    private final String databaseId;
    /**
     * Cached name of the active catalog; it stays null until a switch or refresh succeeds and
     * keeps its old value when either fails.
     */
    private @Nullable String catalogName;

    CloudflareD1ExecutionContext(@NotNull JDBCRemoteInstance instance, @NotNull String purpose) {
        super(instance, purpose);
        // Any other instance type gives null, which leaves the context unpinned and able to change
        // catalogs.
        this.databaseId = instance instanceof CloudflareD1Instance d1 ? d1.getDatabaseId() : null;
    }

    @Override
    public synchronized Connection getConnection(DBRProgressMonitor monitor, boolean openIfNeeded) throws SQLException {
        return super.getConnection(monitor, openIfNeeded);
    }

    @NotNull
    DBPConnectionConfiguration prepareConfiguration(DBPConnectionConfiguration original) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration(original);
        if (databaseId != null) {
            configuration.setDatabaseName(databaseId);
            configuration.setUrl(URL_PREFIX + databaseId);
        }
        return configuration;
    }

    @Nullable
    @Override
    public GenericCatalog getDefaultObject() {
        return getDefaultCatalog();
    }

    @Nullable
    public String getDefaultCatalogCached() {
        return catalogName;
    }

    @Nullable
    public String getDefaultSchemaCached() {
        return null;
    }

    @Nullable
    @Override
    public GenericCatalog getDefaultCatalog() {
        return catalogName == null ? null : getDataSource().getCatalog(catalogName);
    }

    @Nullable
    @Override
    public GenericSchema getDefaultSchema() {
        return null;
    }

    // A context bound to a single D1 database cannot switch to another one
    public boolean supportsCatalogChange() {
        return databaseId == null;
    }

    public boolean supportsSchemaChange() {
        return false;
    }

    @Override
    public void setDefaultCatalog(
        @NotNull DBRProgressMonitor monitor,
        @NotNull GenericCatalog catalog,
        @Nullable GenericSchema schema
    ) throws DBCException {
        // A pinned context accepts only a CloudflareD1Catalog with the same database id, while an
        // unpinned one accepts any catalog.
        if (databaseId != null && (!(catalog instanceof CloudflareD1Catalog d1) || !databaseId.equals(d1.getDatabaseId()))) {
            throw new DBCException("This context belongs to another D1 database");
        }

        // Captured before the switch so the selection event can report both the old and the new
        // catalog.
        GenericCatalog previous = getDefaultCatalog();
        try (JDBCSession session = openSession(monitor, DBCExecutionPurpose.UTIL, "Select D1 database")) {
            session.setCatalog(catalog.getName());
            // Set only after setCatalog returns, so a failed switch keeps the old cached name and
            // fires no event.
            catalogName = catalog.getName();
        } catch (SQLException e) {
            throw new DBCException(e, this);
        }
        DBUtils.fireObjectSelectionChange(previous, catalog, this);
    }

    public boolean refreshDefaults(
        @NotNull DBRProgressMonitor monitor,
        boolean useBootstrapSettings
    ) throws DBException {
        String previous = catalogName;
        try (JDBCSession session = openSession(monitor, DBCExecutionPurpose.META, "Read active D1 database")) {
            String configuredCatalog = getBootstrapSettings().getDefaultCatalogName();
            // The bootstrap default catalog is applied only to unpinned contexts, and only when it
            // is non-blank.
            if (databaseId == null && useBootstrapSettings && configuredCatalog != null && !configuredCatalog.isBlank()) {
                session.setCatalog(configuredCatalog);
            }
            catalogName = session.getCatalog();
        } catch (SQLException e) {
            throw new DBCException(e, this);
        }
        // True when the active catalog changed, e.g. null before and db1 read back from the
        // session.
        return !Objects.equals(previous, catalogName);
    }

    public void initDefaultsFrom(
        @NotNull DBRProgressMonitor monitor,
        @NotNull GenericExecutionContext context
    ) throws DBCException {
        GenericCatalog catalog = context.getDefaultCatalog();
        // Unpinned contexts copy the other context's catalog; pinned ones, or a source without a
        // default catalog, just reread the session without bootstrap settings.
        if (databaseId == null && catalog != null) {
            setDefaultCatalog(monitor, catalog, null);
        } else {
            try {
                refreshDefaults(monitor, false);
            } catch (DBException e) {
                throw new DBCException(e, this);
            }
        }
    }

    @NotNull
    public DBCCachedContextDefaults getCachedDefault() {
        // The schema part is null because this context never sets a schema.
        return new DBCCachedContextDefaults(catalogName, null);
    }
}
