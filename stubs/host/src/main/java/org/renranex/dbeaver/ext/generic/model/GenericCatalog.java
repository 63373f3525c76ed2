/* Host platform stand-in: a catalog of a generic data source, holding its schemas. */
package org.renranex.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.impl.jdbc.JDBCUtils;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;

public class GenericCatalog implements DBSObject {

    private final GenericDataSource dataSource;
    private final String name;
    private List<GenericSchema> schemas;

    public GenericCatalog(GenericDataSource dataSource, String name) {
        this.dataSource = dataSource;
        this.name = name;
    }

    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Catalogs come from the database, so they are always persisted. */
    public boolean isPersisted() {
        return true;
    }

    /** Read once from the catalog's connection. */
    public synchronized Collection<GenericSchema> getSchemas(DBRProgressMonitor monitor) throws DBException {
        if (schemas == null) {
            List<GenericSchema> loaded = new ArrayList<>();
            // The schemas are read with no catalog or filter, so every schema the connection
            // reports is placed under this catalog; the real catalog loads them through the meta
            // model for its own catalog and applies the connection's schema filter.
            try (JDBCSession session = getDataSource().openMetaSession(monitor, this, "Load schemas");
                 JDBCResultSet result = session.getMetaData().getSchemas()) {
                while (result.next()) {
                    loaded.add(new GenericSchema(getDataSource(), this, JDBCUtils.safeGetString(result, "TABLE_SCHEM")));
                }
            } catch (SQLException e) {
                throw new DBException("Cannot read schemas of " + getName(), e);
            }
            schemas = loaded;
        }
        return schemas;
    }

    public GenericSchema getSchema(DBRProgressMonitor monitor, String name) throws DBException {
        return getSchemas(monitor).stream().filter(schema -> schema.getName().equals(name)).findFirst().orElse(null);
    }

    public Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) throws DBException {
        return getSchemas(monitor);
    }

    public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        return getSchema(monitor, childName);
    }

    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return GenericSchema.class;
    }

    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        for (GenericSchema schema : getSchemas(monitor)) {
            schema.cacheStructure(monitor, scope);
        }
    }

    /** Drops the loaded schemas; the next read loads them again. */
    public synchronized DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        schemas = null;
        return this;
    }
}
