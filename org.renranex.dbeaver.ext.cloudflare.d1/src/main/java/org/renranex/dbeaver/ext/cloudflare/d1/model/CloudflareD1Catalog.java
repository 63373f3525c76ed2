/*
 * Represents one D1 database as a catalog that also acts as a connection instance. It holds a
 * CloudflareD1Database record and shows its id, creation time, jurisdiction, version, size, region
 * and read replication mode as properties. Tables and structure are delegated to the schema named
 * "main". The getters that take a monitor load details lazily through loadDetails, and
 * refreshObject always reloads them for persisted catalogs. Execution contexts, shutdown and
 * locking go to the data source's instance for the record, or to its default instance when no
 * record is set.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.cloudflare.d1.internal.CloudflareD1ModelMessages;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericSchema;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.model.DBPExclusiveResource;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.renranex.dbeaver.model.meta.Property;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSInstance;
import org.renranex.dbeaver.model.struct.DBSObject;

public class CloudflareD1Catalog extends GenericCatalog implements DBSInstance {

    /**
     * Null until the second constructor or setDatabase supplies a record; every getter checks it
     * for null.
     */
    private CloudflareD1Database database;
    /**
     * Follows database.name() after each setDatabase, and getName returns this field.
     */
    private String name;
    /**
     * Set false by setDatabase and true by setDatabaseDetails; loadDetails reads details again
     * only while it is false.
     */
    private boolean detailsLoaded;

    /**
     * Leaves database null, so getDatabaseId returns null and requireDatabaseId throws until
     * setDatabase is called.
     */
    public CloudflareD1Catalog(CloudflareD1DataSource dataSource, String name) {
        super(dataSource, name);
        this.name = name;
    }

    public CloudflareD1Catalog(CloudflareD1DataSource dataSource, CloudflareD1Database database) {
        this(dataSource, database.name());
        setDatabase(database);
    }

    /**
     * Clearing detailsLoaded makes the next monitor-taking getter read details again, if the
     * catalog is persisted.
     */
    public void setDatabase(CloudflareD1Database database) {
        this.database = database;
        this.name = database.name();
        this.detailsLoaded = false;
    }

    public synchronized void setDatabaseDetails(CloudflareD1Database database) {
        setDatabase(database);
        this.detailsLoaded = true;
    }

    /**
     * Calls readDetails only for a persisted catalog whose details are not yet loaded. Callers
     * lock on the catalog, so only the first of several concurrent calls reads. The nested
     * setDatabaseDetails call re-enters the same lock.
     */
    private synchronized void loadDetails(DBRProgressMonitor monitor) throws DBException {
        if (isPersisted() && !detailsLoaded) {
            setDatabaseDetails(readDetails(monitor));
        }
    }

    /**
     * By default returns the current record, or throws NullPointerException when none is set. An
     * overriding subclass supplies the record that loadDetails and refreshObject install.
     */
    protected CloudflareD1Database readDetails(DBRProgressMonitor monitor) throws DBException {
        return Objects.requireNonNull(database, "D1 database is not loaded");
    }

    @Override
    public CloudflareD1DataSource getDataSource() {
        return (CloudflareD1DataSource) super.getDataSource();
    }

    @Override
    @Property(viewable = true, order = 1)
    public String getName() {
        return name;
    }

    @Property(viewable = true, order = 2)
    public String getDatabaseId() {
        return database == null ? null : database.id();
    }

    /**
     * Throws NullPointerException with the message when no record is set.
     */
    public String requireDatabaseId() {
        return Objects.requireNonNull(getDatabaseId(), "D1 database has not been created");
    }

    public String getCreatedAt() {
        return database == null ? null : database.createdAt();
    }

    /**
     * The property view uses this overload, which loads details first; the overload without
     * arguments only reads the current record.
     */
    @Property(viewable = true, order = 3)
    public String getCreatedAt(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        return getCreatedAt();
    }

    public String getJurisdiction() {
        return database == null ? null : database.jurisdiction();
    }

    @Property(viewable = true, order = 4)
    public String getJurisdiction(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        return getJurisdiction();
    }

    public String getVersion() {
        return database == null ? null : database.version();
    }

    @Property(viewable = true, order = 5)
    public String getVersion(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        return getVersion();
    }

    public Long getFileSize() {
        return database == null ? null : database.fileSize();
    }

    @Property(viewable = true, order = 6)
    public Long getFileSize(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        return getFileSize();
    }

    public String getRunningInRegion() {
        return database == null ? null : database.runningInRegion();
    }

    @Property(viewable = true, order = 7)
    public String getRunningInRegion(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        var region = getRunningInRegion();
        // A missing or blank region is shown as the localized value_none text.
        return region == null || region.isBlank() ? CloudflareD1ModelMessages.value_none : region;
    }

    public String getReadReplicationMode() {
        // Returns the enum constant's name, or null when there is no record or no mode.
        var mode = database == null ? null : database.readReplicationMode();
        return mode == null ? null : mode.name();
    }

    @Property(viewable = true, order = 8)
    public CloudflareD1ConnectionAdapter.ReplicationMode getReadReplicationMode(DBRProgressMonitor monitor) throws DBException {
        loadDetails(monitor);
        // Unlike the String form, returns the enum itself, after loading details.
        return database == null ? null : database.readReplicationMode();
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return CloudflareD1Table.class;
    }

    @Override
    public Collection<? extends GenericTableBase> getChildren(DBRProgressMonitor monitor) throws DBException {
        // Only the "main" schema is consulted; a missing schema or null table list yields an empty
        // immutable list.
        var schema = getSchema(monitor, "main");
        var tables = schema == null ? null : schema.getTables(monitor);
        return tables == null ? List.of() : tables;
    }

    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        GenericSchema schema = getSchema(monitor, "main");
        // The name "main" returns the schema itself, and any other name such as "users" is looked
        // up among that schema's children.
        return "main".equals(childName)
            ? schema
            : schema == null ? null : schema.getChild(monitor, childName);
    }

    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        var schema = getSchema(monitor, "main");
        if (schema != null) {
            schema.cacheStructure(monitor, scope);
        }
    }

    /**
     * True when this record's id equals the connection's database name, which save sets to the
     * trimmed initial id.
     */
    public boolean isInitialDatabase() {
        var databaseId = getDatabaseId();
        return databaseId != null
            && databaseId.equals(getDataSource().getContainer().getConnectionConfiguration().getDatabaseName());
    }

    @Override
    public CloudflareD1Catalog refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Only persisted catalogs reload their record, and they do so before the superclass
        // refresh.
        if (isPersisted()) {
            setDatabaseDetails(readDetails(monitor));
        }
        super.refreshObject(monitor);
        return this;
    }

    private JDBCRemoteInstance instance() {
        // Picks the data source's instance for this record, or its default instance when no record
        // is set.
        return database == null ? getDataSource().getDefaultInstance() : getDataSource().getInstance(database);
    }

    @Override
    public DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        return instance().getDefaultContext(monitor, meta);
    }

    @Override
    public DBCExecutionContext[] getAllContexts() {
        return instance().getAllContexts();
    }

    @Override
    public DBCExecutionContext openIsolatedContext(
        DBRProgressMonitor monitor,
        String purpose,
        DBCExecutionContext initFrom
    ) throws DBException {
        return instance().openIsolatedContext(monitor, purpose, initFrom);
    }

    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        // Without a record nothing is shut down, so the default instance is never closed through
        // this catalog.
        if (database != null) {
            instance().shutdown(monitor);
        }
    }

    @Override
    public DBPExclusiveResource getExclusiveLock() {
        return instance().getExclusiveLock();
    }
}
