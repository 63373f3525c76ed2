/* Host platform stand-in: what an SQLite database supports: it enforces foreign keys. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.model.DBPDataSourceInfo;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.exec.jdbc.JDBCDatabaseMetaData;

public class SQLiteDataSourceInfo implements DBPDataSourceInfo {

    public SQLiteDataSourceInfo(DBPDriver driver, JDBCDatabaseMetaData metaData) {
    }

    @Override
    public boolean supportsReferentialIntegrity() {
        return true;
    }
}
