/* Host platform stand-in: how the generic plug-in reads a database's structure; plug-ins extend it. */
package org.renranex.dbeaver.ext.generic.model.meta;

import java.util.Locale;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.GenericStructContainer;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class GenericMetaModel {

    public GenericDataSource createDataSourceImpl(DBRProgressMonitor monitor, DBPDataSourceContainer container)
        throws DBException {
        return new GenericDataSource(monitor, container, this);
    }

    public GenericCatalog createCatalogImpl(GenericDataSource dataSource, String catalogName) {
        return new GenericCatalog(dataSource, catalogName);
    }

    public GenericTableBase createTableOrViewImpl(
        GenericStructContainer container,
        String tableName,
        String tableType,
        JDBCResultSet dbResult
    ) {
        // Views and tables alike become a plain GenericTableBase here; the real meta model makes a
        // distinct view or table object.
        return new GenericTableBase(container, tableName, tableType, dbResult);
    }

    public boolean isView(String tableType) {
        return tableType.toUpperCase(Locale.ROOT).contains("VIEW");
    }
}
