/* Host platform stand-in: a connection instance that owns its execution contexts. */
package org.renranex.dbeaver.model.struct;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPExclusiveResource;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSInstance extends DBSObject {

    DBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta);

    DBCExecutionContext[] getAllContexts();

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom)
        throws DBException;

    void shutdown(DBRProgressMonitor monitor);

    DBPExclusiveResource getExclusiveLock();
}
