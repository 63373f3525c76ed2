/* Host platform stand-in: an execution context holding one JDBC connection of an instance. */
package org.renranex.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.model.exec.DBCExecutionPurpose;
import org.renranex.dbeaver.model.exec.DBCInvalidatePhase;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class JDBCExecutionContext implements DBCExecutionContext {

    private static final Log log = Log.getLog(JDBCExecutionContext.class);

    private final JDBCRemoteInstance instance;
    private final String purpose;
    private Connection connection;

    public JDBCExecutionContext(JDBCRemoteInstance instance, String purpose) {
        this.instance = instance;
        this.purpose = purpose;
    }

    public JDBCRemoteInstance getOwnerInstance() {
        return instance;
    }

    /** Opens the connection through the data source on first need, then applies the context's defaults. */
    public Connection getConnection(DBRProgressMonitor monitor, boolean openIfNeeded) throws SQLException {
        if (connection == null && openIfNeeded) {
            JDBCDataSource dataSource = instance.getDataSource();
            try {
                connection = dataSource.openConnection(
                    monitor, this, dataSource.getContainer().getActualConnectionConfiguration(), purpose);
                initContextBootstrap(monitor);
            } catch (DBException e) {
                throw e.getCause() instanceof SQLException cause ? cause : new SQLException(e.getMessage(), e);
            }
        }
        return connection;
    }

    /**
     * Does nothing here, so the connection keeps whatever auto-commit and isolation settings the
     * driver opened it with; the platform's version applies them from the connection configuration
     * after connecting.
     */
    protected void initContextBootstrap(DBRProgressMonitor monitor) throws DBException {
    }

    public JDBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task) throws DBCException {
        try {
            return new JDBCSession(getConnection(monitor, true));
        } catch (SQLException e) {
            throw new DBCException(e, this);
        }
    }

    /** The connection is closed before invalidation; the next session opens a new one. */
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        if (phase == DBCInvalidatePhase.BEFORE_INVALIDATE) {
            close();
        }
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.debug("Cannot close connection", e);
            }
            connection = null;
        }
    }
}
