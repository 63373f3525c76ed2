/* Host platform stand-in: an execution context of a generic data source, with its default catalog and schema. */
package org.renranex.dbeaver.ext.generic.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.connection.DBPConnectionBootstrap;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.renranex.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;

/**
 * Abstract in this stub, so a subclass must implement the defaults methods below, which the
 * platform's own generic execution context implements itself.
 */
public abstract class GenericExecutionContext extends JDBCExecutionContext {

    protected GenericExecutionContext(JDBCRemoteInstance instance, String purpose) {
        super(instance, purpose);
    }

    public GenericDataSource getDataSource() {
        return (GenericDataSource) getOwnerInstance().getDataSource();
    }

    /** A new connection first reads its defaults, applying the configured default catalog. */
    @Override
    protected void initContextBootstrap(DBRProgressMonitor monitor) throws DBException {
        refreshDefaults(monitor, true);
    }

    public abstract DBSObject getDefaultObject();

    public abstract GenericCatalog getDefaultCatalog();

    public abstract GenericSchema getDefaultSchema();

    public abstract boolean supportsCatalogChange();

    public abstract void setDefaultCatalog(DBRProgressMonitor monitor, GenericCatalog catalog, GenericSchema schema)
        throws DBCException;

    public abstract boolean refreshDefaults(DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException;

    public abstract void initDefaultsFrom(DBRProgressMonitor monitor, GenericExecutionContext context) throws DBCException;

    public DBPConnectionBootstrap getBootstrapSettings() {
        return getDataSource().getContainer().getConnectionConfiguration().getBootstrap();
    }
}
