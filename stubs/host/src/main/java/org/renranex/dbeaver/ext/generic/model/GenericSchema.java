/* Host platform stand-in: a schema of a generic data source, listing its tables through the meta model. */
package org.renranex.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.impl.jdbc.JDBCUtils;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;

public class GenericSchema implements GenericStructContainer {

    private final GenericDataSource dataSource;
    private final GenericCatalog catalog;
    private final String name;
    private List<GenericTableBase> tables;

    public GenericSchema(GenericDataSource dataSource, GenericCatalog catalog, String name) {
        this.dataSource = dataSource;
        this.catalog = catalog;
        this.name = name;
    }

    @Override
    public GenericDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public GenericCatalog getCatalog() {
        return catalog;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Read once from the catalog's connection; the meta model makes each table or view. */
    @Override
    public synchronized List<? extends GenericTableBase> getTables(DBRProgressMonitor monitor) throws DBException {
        if (tables == null) {
            List<GenericTableBase> loaded = new ArrayList<>();
            // Every table and view the metadata lists is kept; the real schema reads them through
            // the meta model, which applies the connection's table filter.
            try (JDBCSession session = dataSource.openMetaSession(monitor, catalog, "Load tables");
                 JDBCResultSet result = session.getMetaData().getTables(
                     catalog == null ? null : catalog.getName(), name, null, null)) {
                while (result.next()) {
                    loaded.add(dataSource.getMetaModel().createTableOrViewImpl(
                        this,
                        JDBCUtils.safeGetString(result, "TABLE_NAME"),
                        JDBCUtils.safeGetString(result, "TABLE_TYPE"),
                        result
                    ));
                }
            } catch (SQLException e) {
                throw new DBException("Cannot read tables of " + getName(), e);
            }
            tables = loaded;
        }
        return tables;
    }

    public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
        return getTables(monitor).stream().filter(table -> table.getName().equals(childName)).findFirst().orElse(null);
    }

    public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {
        getTables(monitor);
    }

    /** Drops the loaded tables; the next read loads them again. */
    public synchronized DBSObject refreshObject(DBRProgressMonitor monitor) {
        tables = null;
        return this;
    }
}
