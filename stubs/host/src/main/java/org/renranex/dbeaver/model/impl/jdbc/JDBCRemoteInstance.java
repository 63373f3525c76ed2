/* Host platform stand-in: one connection target of a JDBC data source, with its main and isolated contexts. */
package org.renranex.dbeaver.model.impl.jdbc;

import java.util.ArrayList;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericExecutionContext;
import org.renranex.dbeaver.model.DBPExclusiveResource;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.model.exec.DBCExecutionPurpose;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSInstance;

public class JDBCRemoteInstance implements DBSInstance {

    private final JDBCDataSource dataSource;
    private final List<JDBCExecutionContext> isolatedContexts = new ArrayList<>();
    private final DBPExclusiveResource exclusiveLock = new DBPExclusiveResource() {
    };
    protected JDBCExecutionContext executionContext;

    protected JDBCRemoteInstance(JDBCDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JDBCDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        return "default";
    }

    /** The main context, created on first use; it connects when a session first needs it. */
    @Override
    public synchronized JDBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) {
        // The meta flag is ignored here, so metadata reads share the main context; the platform's
        // instance returns a separate metadata context when the data source keeps one.
        if (executionContext == null) {
            executionContext = dataSource.createExecutionContext(this, "Main");
        }
        return executionContext;
    }

    @Override
    public synchronized JDBCExecutionContext[] getAllContexts() {
        List<JDBCExecutionContext> contexts = new ArrayList<>(isolatedContexts);
        if (executionContext != null) {
            contexts.addFirst(executionContext);
        }
        return contexts.toArray(JDBCExecutionContext[]::new);
    }

    @Override
    public JDBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom)
        throws DBException {
        JDBCExecutionContext context = dataSource.createExecutionContext(this, purpose);
        context.openSession(monitor, DBCExecutionPurpose.UTIL, purpose).close();
        if (context instanceof GenericExecutionContext generic && initFrom instanceof GenericExecutionContext from) {
            generic.initDefaultsFrom(monitor, from);
        }
        synchronized (this) {
            isolatedContexts.add(context);
        }
        return context;
    }

    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        for (JDBCExecutionContext context : getAllContexts()) {
            context.close();
        }
        synchronized (this) {
            isolatedContexts.clear();
            executionContext = null;
        }
    }

    @Override
    public DBPExclusiveResource getExclusiveLock() {
        return exclusiveLock;
    }
}
