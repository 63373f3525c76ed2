/* Host platform stand-in: a generic data source over an SQLite database. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDataSourceInfo;
import org.renranex.dbeaver.model.exec.jdbc.JDBCDatabaseMetaData;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class SQLiteDataSource extends GenericDataSource {

    public SQLiteDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel)
        throws DBException {
        super(monitor, container, metaModel);
    }

    @Override
    protected DBPDataSourceInfo createDataSourceInfo(DBRProgressMonitor monitor, JDBCDatabaseMetaData metaData) {
        return new SQLiteDataSourceInfo(getContainer().getDriver(), metaData);
    }
}
