/*
 * Exposes Salesforce object descriptions, fetched through the owning connection's partner SOAP
 * connection, as JDBC metadata result sets. The global object list from describeGlobal is cached
 * once, while full per-object descriptions are loaded lazily in pages and cached as a set.
 * getObjectFields flattens them into ObjectElementInfo rows, giving each object's fields and then
 * its named child relationships. Each metadata method pairs a new SalesForceMetaStatement with a
 * column list whose lambdas pull each value from a row object, then wraps an array of those rows
 * in a SalesForceResultSet. Both caches are filled under the instance monitor, and
 * ConnectionException from the API is rethrown as SQLException.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.AbstractJdbcDatabaseMetaData;
import com.renritor.jdbc.base.CachedJdbcResultSetMetaData;
import com.renritor.jdbc.salesforce.meta.ObjectElementInfo;
import com.renritor.jdbc.salesforce.meta.ObjectFieldInfo;
import com.renritor.jdbc.salesforce.meta.ObjectRelationInfo;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.IChildRelationship;
import com.sforce.soap.partner.IDescribeGlobalResult;
import com.sforce.soap.partner.IDescribeGlobalSObjectResult;
import com.sforce.soap.partner.IDescribeSObjectResult;
import com.sforce.soap.partner.IField;
import com.sforce.ws.ConnectionException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.renranex.code.NotNull;

import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_CUSTOM;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_ENTITY_TYPE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_INTERFACE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_PARENT_ENTITY;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_QUERYABLE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_RETRIEVEABLE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_SEARCHABLE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_SUB_TYPE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.COLUMN_SF_UPDATEABLE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.DEFAULT_API_VERSION;
import static com.renritor.jdbc.salesforce.SalesForceConstants.ID_COLUMN_NAME;
import static com.renritor.jdbc.salesforce.SalesForceConstants.OBJECT_READ_PAGE_SIZE;

/**
 * Catalog and schema arguments are ignored throughout, and every result set reports null for its
 * catalog and schema columns. Table name patterns are not wildcard-matched: "%" means all objects,
 * and any other value is used as an exact, case-sensitive object name.
 */
public class SalesForceDatabaseMetaData extends AbstractJdbcDatabaseMetaData<SalesForceConnection> {

    /**
     * Logs at FINE only, each time descriptions are fetched from the API, whether for all objects
     * or for one.
     */
    private static final Logger log = Logger.getLogger(SalesForceDatabaseMetaData.class.getName());

    /**
     * Result of describeGlobal, kept for the life of this object once fetched; holds the name and
     * flags of every object but not its fields.
     */
    private IDescribeGlobalResult schemaCache = null;
    /**
     * Full describeSObjects results keyed by object name, in the order the API returned them. It
     * stays null until a complete load finishes, so null means "not all loaded" and never a
     * partial map.
     */
    private Map<String, IDescribeSObjectResult> sObjectsCache = null;

    /**
     * Nothing is fetched here; the first metadata call that needs the object list or descriptions
     * triggers the remote requests.
     */
    public SalesForceDatabaseMetaData(SalesForceConnection connection, String connectionURL) {
        super(connection, connectionURL);
    }

    /**
     * Lazy fetch of the global object list. If describeGlobal throws, the field stays null and the
     * next call tries again.
     */
    private synchronized IDescribeGlobalResult getGlobalMeta() throws ConnectionException {
        if (schemaCache == null) {
            schemaCache = connection.getPartnerConnection().describeGlobal();
        }
        return schemaCache;
    }

    /**
     * Loads descriptions of every object listed by describeGlobal, so callers may afterwards read
     * sObjectsCache without a null check. A second call returns at once because the cache is
     * already set.
     */
    private synchronized void ensureAllMetadataCached() throws ConnectionException {
        // Called before the early return so the global list is fetched even when descriptions are
        // already cached.
        getGlobalMeta();
        if (sObjectsCache != null) {
            return;
        }
        log.log(Level.FINE, "Load all SObjects");
        // Results go into a local map and are published only after every page succeeds. If a page
        // request throws midway, sObjectsCache stays null and the next call starts again from the
        // first page.
        Map<String,IDescribeSObjectResult> localCache = new LinkedHashMap<>();
        IDescribeGlobalSObjectResult[] sobjects = getGlobalMeta().getSobjects();
        // The page count rounds the quotient up, so 250 objects give 3 pages of 100, 100 and 50
        // names, and 200 objects 2 pages. readCount is capped at 100 and never goes past the end
        // of the array.
        int pageCount = (sobjects.length + OBJECT_READ_PAGE_SIZE - 1) / OBJECT_READ_PAGE_SIZE;

        // Objects are described in pages of up to 100 names per request
        for (int i = 0; i < pageCount; i++) {
            int remainsCount = sobjects.length - i * OBJECT_READ_PAGE_SIZE;
            int readCount = Math.min(remainsCount, OBJECT_READ_PAGE_SIZE);
            String[] tableNames = new String[readCount];
            for (int k = 0; k < readCount; k++) {
                // Page i starts at offset i times the page size, so the third page (i = 2) of 250
                // objects takes elements 200 to 249.
                tableNames[k] = sobjects[i * OBJECT_READ_PAGE_SIZE + k].getName();
            }
            for (IDescribeSObjectResult tab : connection.getPartnerConnection().describeSObjects(tableNames)) {
                // Keyed by the name the describe result reports; if two results share a name, the
                // later one replaces the earlier.
                localCache.put(tab.getName(), tab);
            }
        }
        sObjectsCache = localCache;
    }

    /**
     * Drops both caches so the next metadata call fetches the object list and descriptions again
     * from the API.
     */
    private synchronized void cleanupGlobalCache() throws ConnectionException {
        schemaCache = null;
        sObjectsCache = null;
    }

    /**
     * Always forces the full load of every object's description, even for a single name. Returns
     * null when the name is not among the described objects.
     */
    public IDescribeSObjectResult getTableInfo(String tableName) throws ConnectionException {
        ensureAllMetadataCached();
        return sObjectsCache.get(tableName);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        try {
            // "%" is turned into null, which the filter below reads as "no name restriction".
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            // A final copy is needed because the filter lambda can only capture an effectively
            // final variable, and the parameter was reassigned above.
            final String tableName = tableNamePattern;
            IDescribeGlobalSObjectResult[] sobjects = getGlobalMeta().getSobjects();
            // Exact String.equals match: "Account" finds only Account, while a pattern such as
            // "Acc%" finds nothing.
            sobjects = Arrays.stream(sobjects).filter(o -> o.isQueryable() && (tableName == null || o.getName().equals(tableName))).toArray(IDescribeGlobalSObjectResult[]::new);
            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            // The first ten columns follow the standard getTables layout; the extra columns after
            // them copy the Salesforce flags of each object.
            SalesForceResultSetMetaData<IDescribeGlobalSObjectResult> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[] {
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_CAT", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_NAME", null, Types.VARCHAR, DescribeGlobalSObjectResult::getName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_TYPE", null, Types.VARCHAR, SalesForceUtils::getTableType),
                    new CachedJdbcResultSetMetaData.ColumnInfo("REMARKS", null, Types.VARCHAR, IDescribeGlobalSObjectResult::getLabel),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TYPE_CAT", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TYPE_SCHEM", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TYPE_NAME", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("SELF_REFERENCING_COL_NAME", null, Types.VARCHAR, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("REF_GENERATION", null, Types.VARCHAR, r -> null),

                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_ENTITY_TYPE, null, Types.VARCHAR, IDescribeGlobalSObjectResult::getAssociateEntityType),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_PARENT_ENTITY, null, Types.VARCHAR, IDescribeGlobalSObjectResult::getAssociateParentEntity),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_QUERYABLE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isQueryable),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_RETRIEVEABLE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isRetrieveable),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_SEARCHABLE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isSearchable),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_UPDATEABLE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isUpdateable),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_CUSTOM,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isCustom),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_INTERFACE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isIsInterface),
                    new CachedJdbcResultSetMetaData.ColumnInfo(COLUMN_SF_SUB_TYPE,  null, Types.BOOLEAN, IDescribeGlobalSObjectResult::isIsSubtype),
                });

            return new SalesForceResultSet<>(stmt, meta, sobjects);
        } catch (ConnectionException e) {
            throw new SQLException("Error reading tables: " + e.getMessage(), e);
        }
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        try {
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            final String tableName = tableNamePattern;

            // getObjectFields builds a new list on every call, so the removeIf below changes only
            // this result and never the cached descriptions.
            List<ObjectElementInfo> fields = getObjectFields(tableName);
            // Keeps only elements whose isSimple is true.
            fields.removeIf(f -> !f.isSimple());

            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            // DATA_TYPE maps the Salesforce field type to a JDBC type through SalesForceUtils,
            // while TYPE_NAME keeps the Salesforce type name itself. NULLABLE uses the JDBC codes
            // 1 for nullable and 0 for not nullable.
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[]{
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_NAME", null, Types.VARCHAR,ObjectElementInfo::getObjectName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("COLUMN_NAME", null, Types.VARCHAR, ObjectElementInfo::getName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DATA_TYPE", null, Types.INTEGER, r -> SalesForceUtils.getFieldDataType(r.getDataType())),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TYPE_NAME", null, Types.VARCHAR, r -> r.getDataType().toString()),
                    new CachedJdbcResultSetMetaData.ColumnInfo("COLUMN_SIZE", null, Types.INTEGER, ObjectElementInfo::getLength),
                    new CachedJdbcResultSetMetaData.ColumnInfo("BUFFER_LENGTH", null, Types.INTEGER, ObjectElementInfo::getByteLength),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DECIMAL_DIGITS", null, Types.INTEGER, ObjectElementInfo::getDigits),
                    new CachedJdbcResultSetMetaData.ColumnInfo("NUM_PREC_RADIX", null, Types.INTEGER, r -> 10),
                    new CachedJdbcResultSetMetaData.ColumnInfo("NULLABLE", null, Types.INTEGER, r -> r.isNillable() ? 1 : 0),
                    new CachedJdbcResultSetMetaData.ColumnInfo("REMARKS", null, Types.VARCHAR, ObjectElementInfo::getLabel),
                    new CachedJdbcResultSetMetaData.ColumnInfo("COLUMN_DEF", null, Types.INTEGER, r -> r.getField().getDefaultValue()),
                    new CachedJdbcResultSetMetaData.ColumnInfo("IS_NULLABLE", null, Types.VARCHAR,r -> r.isNillable() ? "YES" : "NO"),
                    new CachedJdbcResultSetMetaData.ColumnInfo("IS_AUTOINCREMENT", null, Types.VARCHAR,r -> r.isAutoIncrement() ? "YES" : "NO"),
                    new CachedJdbcResultSetMetaData.ColumnInfo("IS_GENERATEDCOLUMN", null, Types.VARCHAR,r -> "NO"),

                    new CachedJdbcResultSetMetaData.ColumnInfo("SOURCE_DATA_TYPE", null, Types.VARCHAR,r -> SalesForceUtils.getFieldDataType(r.getDataType())),
                    new CachedJdbcResultSetMetaData.ColumnInfo("CHAR_OCTET_LENGTH", null, Types.INTEGER,ObjectElementInfo::getByteLength),
                    new CachedJdbcResultSetMetaData.ColumnInfo("ORDINAL_POSITION", null, Types.INTEGER,r -> fields.indexOf(r) + 1)
                });

            // ORDINAL_POSITION is the row's index in this whole list plus one. With all objects
            // listed, the numbering runs on across tables instead of restarting at 1 for each.
            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            // Same "%" handling as getColumns: null loads every object's description before
            // filtering.
            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }

            List<ObjectElementInfo> fields = getObjectFields(tableNamePattern);
            fields.removeIf(f -> f.getDataType() != FieldType.id);

            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[]{
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getObjectName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("COLUMN_NAME", null, Types.VARCHAR, ObjectElementInfo::getName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("KEY_SEQ", null, Types.INTEGER, r -> 1),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PK_NAME", null, Types.VARCHAR, ObjectElementInfo::getName),
                });

            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            ensureAllMetadataCached();

            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[]{
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getReferenceTableName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKCOLUMN_NAME", null, Types.VARCHAR, r -> ID_COLUMN_NAME),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getObjectName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKCOLUMN_NAME", null, Types.VARCHAR, ObjectElementInfo::getReferenceName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("KEY_SEQ", null, Types.INTEGER, r -> 1),
                    new CachedJdbcResultSetMetaData.ColumnInfo("UPDATE_RULE", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DELETE_RULE", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DEFERRABILITY", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FK_NAME", null, Types.VARCHAR, r -> r.getName() + "_FK"),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PK_NAME", null, Types.VARCHAR, r -> ID_COLUMN_NAME),
                });

            return new SalesForceResultSet<>(stmt, meta, new ObjectElementInfo[0]);
        } catch (Exception e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        try {
            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            SalesForceResultSetMetaData<FieldType> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[]{
                    new CachedJdbcResultSetMetaData.ColumnInfo("TYPE_NAME", null, Types.VARCHAR, Object::toString),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DATA_TYPE", null, Types.VARCHAR, SalesForceUtils::getFieldDataType),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PRECISION", null, Types.INTEGER, r -> 0),
                    new CachedJdbcResultSetMetaData.ColumnInfo("LITERAL_PREFIX", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("CREATE_PARAMS", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("NULLABLE", null, Types.INTEGER, r -> 1),
                    new CachedJdbcResultSetMetaData.ColumnInfo("CASE_SENSITIVE", null, Types.BOOLEAN, r -> true),
                    new CachedJdbcResultSetMetaData.ColumnInfo("SEARCHABLE", null, Types.INTEGER, r -> 2),
                    new CachedJdbcResultSetMetaData.ColumnInfo("LOCAL_TYPE_NAME", null, Types.VARCHAR, Object::toString),
                    new CachedJdbcResultSetMetaData.ColumnInfo("UNSIGNED_ATTRIBUTE", null, Types.BOOLEAN, r -> false),
                    new CachedJdbcResultSetMetaData.ColumnInfo("MINIMUM_SCALE", null, Types.INTEGER, r -> 0),
                    new CachedJdbcResultSetMetaData.ColumnInfo("MAXIMUM_SCALE", null, Types.INTEGER, r -> 32),
                });

            return new SalesForceResultSet<>(stmt, meta, FieldType.values());
        } catch (Exception e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String tableNamePattern) throws SQLException {
        try {
            // Loading everything first means getObjectFields below always reads from the cache,
            // even for a single table name, instead of making a separate describe request.
            ensureAllMetadataCached();

            if ("%".equals(tableNamePattern)) {
                tableNamePattern = null;
            }
            List<ObjectElementInfo> fields = getObjectFields(tableNamePattern);
            // Keeps only elements that are both simple and of type reference. All other elements,
            // including any that are not simple, are dropped.
            fields.removeIf(f -> f.getDataType() != FieldType.reference || !f.isSimple());

            final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
            // FK_NAME is the element name plus "_FK", so a field named OwnerId gives OwnerId_FK.
            // KEY_SEQ is always 1 because each reference is a single column.
            SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
                stmt,
                new CachedJdbcResultSetMetaData.ColumnInfo[]{
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKTABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getReferenceTableName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PKCOLUMN_NAME", null, Types.VARCHAR, r -> ID_COLUMN_NAME),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_CAT", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_SCHEM", null, Types.VARCHAR,r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKTABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getObjectName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FKCOLUMN_NAME", null, Types.VARCHAR, ObjectElementInfo::getReferenceName),
                    new CachedJdbcResultSetMetaData.ColumnInfo("KEY_SEQ", null, Types.INTEGER, r -> 1),
                    new CachedJdbcResultSetMetaData.ColumnInfo("UPDATE_RULE", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DELETE_RULE", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("DEFERRABILITY", null, Types.INTEGER, r -> null),
                    new CachedJdbcResultSetMetaData.ColumnInfo("FK_NAME", null, Types.VARCHAR, r -> r.getName() + "_FK"),
                    new CachedJdbcResultSetMetaData.ColumnInfo("PK_NAME", null, Types.VARCHAR, r -> ID_COLUMN_NAME),
                });

            return new SalesForceResultSet<>(stmt, meta, fields.toArray(new ObjectElementInfo[0]));
        } catch (ConnectionException e) {
            throw new SQLException("Error reading table columns", e);
        }
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        final SalesForceMetaStatement stmt = new SalesForceMetaStatement(connection);
        SalesForceResultSetMetaData<ObjectElementInfo> meta = new SalesForceResultSetMetaData<>(
            stmt,
            new CachedJdbcResultSetMetaData.ColumnInfo[]{
                new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_CAT", null, Types.VARCHAR,r -> null),
                new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_SCHEM", null, Types.VARCHAR,r -> null),
                new CachedJdbcResultSetMetaData.ColumnInfo("TABLE_NAME", null, Types.VARCHAR, ObjectElementInfo::getObjectName),
                new CachedJdbcResultSetMetaData.ColumnInfo("NON_UNIQUE", null, Types.BOOLEAN, r -> false),
                new CachedJdbcResultSetMetaData.ColumnInfo("INDEX_QUALIFIER", null, Types.VARCHAR, r -> null),
                new CachedJdbcResultSetMetaData.ColumnInfo("INDEX_NAME", null, Types.VARCHAR, r -> null),
            });

        return new SalesForceResultSet<>(stmt, meta, new ObjectElementInfo[0]);
    }

    /**
     * Returns a new mutable list of field and relationship elements, either for one exact object
     * name or for all objects when tableName is null. It never returns null.
     */
    @NotNull
    List<ObjectElementInfo> getObjectFields(String tableName) throws ConnectionException {
        List<ObjectElementInfo> fields;
        // Uses the same monitor as the synchronized cache methods, so a full load cannot replace
        // sObjectsCache between the null check and the read.
        synchronized (this) {
            if (tableName != null) {
                IDescribeSObjectResult sObjectResult;
                if (sObjectsCache == null) {
                    log.log(Level.FINE, "Load SObject '" + tableName + "' info");
                    // Before any full load, a single name is described on its own and the result
                    // is not cached. Repeated calls for that table therefore reach the API each
                    // time.
                    sObjectResult = connection.getPartnerConnection().describeSObject(tableName);
                } else {
                    sObjectResult = sObjectsCache.get(tableName);
                }
                // A name that is not among the described objects gives no fields.
                fields = sObjectResult == null ? new ArrayList<>() : makeObjectFields(sObjectResult);
            } else {
                ensureAllMetadataCached();
                // Objects appear in cache order, and each object's elements stay grouped together.
                fields = makeObjectFields(sObjectsCache.values().toArray(new IDescribeSObjectResult[0]));
            }
        }
        return fields;
    }

    /**
     * Per object, all fields come first in describe order, then the child relationships. A
     * relationship with a null name is skipped, so the list can be shorter than fields plus
     * relationships.
     */
    private List<ObjectElementInfo> makeObjectFields(IDescribeSObjectResult... sobjects) {
        List<ObjectElementInfo> fields = new ArrayList<>();
        for (IDescribeSObjectResult so : sobjects) {
            for (IField f : so.getFields()) {
                fields.add(new ObjectFieldInfo(so, f));
            }
            for (IChildRelationship cr : so.getChildRelationships()) {
                if (cr.getRelationshipName() != null) {
                    fields.add(new ObjectRelationInfo(so, cr));
                }
            }
        }
        return fields;
    }

    @Override
    public String getDriverName() throws SQLException {
        return "SalesForce JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return 1;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "SalesForce SOAP API";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // Reports the configured default API version constant rather than a version read from the
        // server.
        return DEFAULT_API_VERSION;
    }
}
