/*
 * Extends the SQLite data source so that each Cloudflare D1 database appears as a catalog.
 * getCatalogsNames fetches the database list through CloudflareD1ConnectionAdapter and caches it
 * by name, and getDatabase reads only that cache, so catalog lookups depend on a prior load.
 * getInstance lazily creates one CloudflareD1Instance per database ID, and getAvailableInstances
 * lists these alongside the default instances. Execution contexts are CloudflareD1ExecutionContext
 * objects, which rewrite the configuration before each connection opens. closeCatalogContexts and
 * invalidateCatalogCaches tear down or refresh one database's state.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericSchema;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaObject;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteDataSource;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteDataSourceInfo;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDataSourceInfo;
import org.renranex.dbeaver.model.DBUtils;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCInvalidatePhase;
import org.renranex.dbeaver.model.exec.jdbc.JDBCDatabaseMetaData;
import org.renranex.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.renranex.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;
import org.renranex.dbeaver.model.struct.DBSObjectFilter;

/**
 * Cloudflare D1 data source supporting SQLite-compatible metadata and query execution.
 */
public class CloudflareD1DataSource extends SQLiteDataSource {
    /**
     * Keyed by database name in API order; rebuilt on each catalog load and read by getDatabase
     * and closeCatalogContexts.
     */
    private final Map<String, CloudflareD1Database> databases = new LinkedHashMap<>();
    /**
     * Keyed by database ID and guarded by this object's lock in getInstance, getAvailableInstances
     * and closeCatalogContexts.
     */
    private final Map<String, CloudflareD1Instance> instances = new LinkedHashMap<>();

    public CloudflareD1DataSource(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container,
        @NotNull GenericMetaModel metaModel
    ) throws DBException {
        super(monitor, container, metaModel);
    }

    /**
     * Loads the list before clearing the cache, so an API failure leaves the previous cache in
     * place. Every database is cached, including those the filter hides, and catalogsFiltered
     * records whether any was hidden. If two databases share a name, the map keeps the later one.
     */
    public List<String> getCatalogsNames(
        @NotNull DBRProgressMonitor monitor,
        @NotNull JDBCDatabaseMetaData metaData,
        GenericMetaObject catalogObject,
        DBSObjectFilter catalogFilters
    ) throws DBException {
        final List<CloudflareD1Database> loadedDatabases = CloudflareD1ConnectionAdapter.list(monitor, this);
        databases.clear();
        catalogsFiltered = false;
        final List<String> catalogNames = new ArrayList<>();
        for (CloudflareD1Database database : loadedDatabases) {
            databases.put(database.name(), database);
            if (catalogFilters != null && !catalogFilters.matches(database.name())) {
                catalogsFiltered = true;
            } else {
                catalogNames.add(database.name());
            }
        }
        return catalogNames;
    }

    /**
     * Only names cached by the last getCatalogsNames call resolve; any other name throws
     * NullPointerException with the name in the message.
     */
    @NotNull
    public CloudflareD1Database getDatabase(@NotNull String catalogName) {
        return Objects.requireNonNull(
            databases.get(catalogName),
            "Unknown D1 database: " + catalogName
        );
    }

    /**
     * Returns the database objects already loaded by structure navigation.
     */
    @Nullable
    public List<CloudflareD1Catalog> getD1CatalogList() {
        // Casts every catalog to CloudflareD1Catalog, so a catalog of another type makes this
        // throw ClassCastException; a null from getCatalogs is returned as null.
        final List<GenericCatalog> catalogs = getCatalogs();
        return catalogs == null ? null : catalogs.stream()
            .map(CloudflareD1Catalog.class::cast)
            .toList();
    }

    /**
     * Creates at most one instance per database ID and reuses it until closeCatalogContexts
     * removes it.
     */
    @NotNull
    synchronized CloudflareD1Instance getInstance(@NotNull CloudflareD1Database database) {
        return instances.computeIfAbsent(
            database.id(),
            ignored -> new CloudflareD1Instance(this, database.id())
        );
    }

    /**
     * First invalidates default-instance contexts whose cached default catalog is the database's
     * name, then removes and shuts down that database's instance. The name comes from the cached
     * list, so a database missing from the last load skips the context step but still loses its
     * instance.
     */
    public void closeCatalogContexts(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String databaseId
    ) throws DBException {
        final String deletedCatalog = databases.values().stream()
            .filter(database -> databaseId.equals(database.id()))
            .map(CloudflareD1Database::name)
            .findFirst()
            .orElse(null);
        if (deletedCatalog != null) {
            for (JDBCExecutionContext context : getDefaultInstance().getAllContexts()) {
                if (
                    context instanceof CloudflareD1ExecutionContext d1Context &&
                    deletedCatalog.equals(d1Context.getDefaultCatalogCached())
                ) {
                    context.invalidateContext(monitor, DBCInvalidatePhase.BEFORE_INVALIDATE);
                }
            }
        }
        final CloudflareD1Instance instance;
        // Only the map removal holds the lock; shutdown runs outside it, so getInstance and
        // getAvailableInstances are not held up while the instance closes.
        synchronized (this) {
            instance = instances.remove(databaseId);
        }
        if (instance != null) {
            instance.shutdown(monitor);
        }
    }

    /**
     * Refreshes each loaded schema before the catalog that was loaded under the given name. The
     * passed catalog is refreshed too when it is a different object, and an update event is fired
     * for it last.
     */
    public void invalidateCatalogCaches(
        @NotNull DBRProgressMonitor monitor,
        @NotNull CloudflareD1Catalog catalog
    ) throws DBException {
        final GenericCatalog loadedCatalog = getCatalog(catalog.getName());
        if (loadedCatalog != null) {
            final Collection<GenericSchema> loadedSchemas = loadedCatalog.getSchemas(monitor);
            if (loadedSchemas != null) {
                for (GenericSchema loadedSchema : loadedSchemas) {
                    loadedSchema.refreshObject(monitor);
                }
            }
            loadedCatalog.refreshObject(monitor);
        }
        if (loadedCatalog != catalog) {
            catalog.refreshObject(monitor);
        }
        DBUtils.fireObjectUpdate(catalog);
    }

    /**
     * Lists default instances first, then per-database instances in creation order. instances is
     * null only if this runs from the superclass constructor, before field initializers have run.
     */
    @Override
    public synchronized List<? extends JDBCRemoteInstance> getAvailableInstances() {
        final List<JDBCRemoteInstance> result = new ArrayList<>(super.getAvailableInstances());
        if (instances != null) {
            result.addAll(instances.values());
        }
        return result;
    }

    /**
     * Every context this data source creates is a D1 context, which openConnection and
     * closeCatalogContexts check for.
     */
    protected JDBCExecutionContext createExecutionContext(JDBCRemoteInstance instance, String type) {
        return new CloudflareD1ExecutionContext(instance, type);
    }

    @Override
    protected Connection openConnection(
        @NotNull DBRProgressMonitor monitor,
        @NotNull JDBCExecutionContext context,
        @NotNull DBPConnectionConfiguration configuration,
        String purpose
    ) throws DBCException {
        // Contexts of any other type keep the configuration unchanged.
        final DBPConnectionConfiguration databaseConfiguration = context instanceof CloudflareD1ExecutionContext d1Context
            ? d1Context.prepareConfiguration(configuration)
            : configuration;
        return super.openConnection(monitor, context, databaseConfiguration, purpose);
    }

    /**
     * Adds no internal driver properties.
     */
    protected Map<String, String> getInternalConnectionProperties(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDriver driver,
        @NotNull JDBCExecutionContext context,
        String purpose,
        @NotNull DBPConnectionConfiguration configuration
    ) {
        return Map.of();
    }

    @Override
    protected Properties getAllConnectionProperties(
        @NotNull DBRProgressMonitor monitor,
        @NotNull JDBCExecutionContext context,
        String purpose,
        @NotNull DBPConnectionConfiguration configuration
    ) throws DBCException {
        final Properties properties = super.getAllConnectionProperties(
            monitor,
            context,
            purpose,
            configuration
        );
        // The account ID and API token keys are dropped from the property set passed on for the
        // JDBC connection.
        properties.remove("accountId");
        properties.remove("apiToken");
        return properties;
    }

    protected DBPDataSourceInfo createDataSourceInfo(
        @NotNull DBRProgressMonitor monitor,
        @NotNull JDBCDatabaseMetaData metaData
    ) {
        // SQLite info that reports catalog selection as supported and requires table metadata when
        // resolving columns.
        return new SQLiteDataSourceInfo(getContainer().getDriver(), metaData) {
            public boolean supportsCatalogSelection() {
                return true;
            }

            public boolean needsTableMetaForColumnResolution() {
                return true;
            }
        };
    }

    /**
     * Databases, as catalogs, are the top-level children, and schemas stay visible below them
     * because isOmitSchema returns false.
     */
    public Class<? extends DBSObject> getPrimaryChildType(@Nullable DBRProgressMonitor monitor) {
        return CloudflareD1Catalog.class;
    }

    public boolean isOmitSchema() {
        return false;
    }

}
