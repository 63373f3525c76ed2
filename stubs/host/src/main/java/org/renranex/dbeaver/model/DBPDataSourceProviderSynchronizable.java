/* Host platform stand-in: a provider whose data source keeps a local copy in sync with a remote one. */
package org.renranex.dbeaver.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBPDataSourceProviderSynchronizable {

    void syncLocalDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    void syncRemoteDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    boolean isLocalDataSourceSynchronized(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;

    boolean isRemoteDataSourceSynchronized(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
