/* Host platform stand-in: the meta model of SQLite: its data sources and tables. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.GenericStructContainer;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class SQLiteMetaModel extends GenericMetaModel {

    @Override
    public GenericDataSource createDataSourceImpl(DBRProgressMonitor monitor, DBPDataSourceContainer container)
        throws DBException {
        return new SQLiteDataSource(monitor, container, this);
    }

    @Override
    public GenericTableBase createTableOrViewImpl(
        GenericStructContainer container,
        String tableName,
        String tableType,
        JDBCResultSet dbResult
    ) {
        return tableType != null && isView(tableType)
            ? super.createTableOrViewImpl(container, tableName, tableType, dbResult)
            : new SQLiteTable(container, tableName, tableType, dbResult);
    }
}
