/* Host platform stand-in: a data source reached over JDBC: its instances, their connections and what it supports. */
package org.renranex.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPDataSourceInfo;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCExecutionPurpose;
import org.renranex.dbeaver.model.exec.jdbc.JDBCDatabaseMetaData;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSInstance;
import org.renranex.dbeaver.model.struct.DBSObject;
import org.renranex.utils.CommonUtils;

public abstract class JDBCDataSource {

    private final JDBCRemoteInstance defaultInstance = new JDBCRemoteInstance(this);
    private DBPDataSourceInfo info;

    public abstract DBPDataSourceContainer getContainer();

    public JDBCRemoteInstance getDefaultInstance() {
        return defaultInstance;
    }

    public List<? extends JDBCRemoteInstance> getAvailableInstances() {
        return List.of(defaultInstance);
    }

    public DBPDataSourceInfo getInfo() {
        return info;
    }

    /** What the host does once the data source is open: reads its metadata over the default instance. */
    public void initialize(DBRProgressMonitor monitor) throws DBException {
        try (JDBCSession session = openMetaSession(monitor, null, "Read database metadata")) {
            JDBCDatabaseMetaData metaData = session.getMetaData();
            info = createDataSourceInfo(monitor, metaData);
            initializeMetadata(monitor, metaData);
        } catch (SQLException e) {
            throw new DBException("Cannot read database metadata", e);
        }
    }

    protected void initializeMetadata(DBRProgressMonitor monitor, JDBCDatabaseMetaData metaData) throws DBException {
    }

    /** A session on the meta context of the owner's instance, or of the default instance. */
    public JDBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject owner, String task) throws DBCException {
        DBSInstance instance = owner instanceof DBSInstance ownInstance ? ownInstance : defaultInstance;
        return ((JDBCExecutionContext) instance.getDefaultContext(monitor, true))
            .openSession(monitor, DBCExecutionPurpose.META, task);
    }

    protected DBPDataSourceInfo createDataSourceInfo(DBRProgressMonitor monitor, JDBCDatabaseMetaData metaData)
        throws SQLException {
        boolean referentialIntegrity = metaData.supportsIntegrityEnhancementFacility();
        return () -> referentialIntegrity;
    }

    protected JDBCExecutionContext createExecutionContext(JDBCRemoteInstance instance, String type) {
        return new JDBCExecutionContext(instance, type);
    }

    /** Connects through the JDBC driver registered for the URL; without a URL the driver's template gives it. */
    protected Connection openConnection(
        DBRProgressMonitor monitor,
        JDBCExecutionContext context,
        DBPConnectionConfiguration configuration,
        String purpose
    ) throws DBCException {
        String url = CommonUtils.isEmpty(configuration.getUrl())
            ? getContainer().getDriver().getConnectionURL(configuration)
            : configuration.getUrl();
        try {
            // In this stub the connection goes through DriverManager, so a JDBC driver must be
            // registered for the URL, unlike the host, which connects with the data source's own
            // loaded driver instance.
            return DriverManager.getConnection(url, getAllConnectionProperties(monitor, context, purpose, configuration));
        } catch (SQLException e) {
            throw new DBCException(e, context);
        }
    }

    protected Map<String, String> getInternalConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        JDBCExecutionContext context,
        String purpose,
        DBPConnectionConfiguration configuration
    ) {
        return Map.of();
    }

    /** The configuration's properties, the internal ones and the user and password. */
    protected Properties getAllConnectionProperties(
        DBRProgressMonitor monitor,
        JDBCExecutionContext context,
        String purpose,
        DBPConnectionConfiguration configuration
    ) throws DBCException {
        Properties properties = new Properties();
        properties.putAll(configuration.getProperties());
        properties.putAll(getInternalConnectionProperties(monitor, getContainer().getDriver(), context, purpose, configuration));
        if (!CommonUtils.isEmpty(configuration.getUserName())) {
            properties.setProperty("user", configuration.getUserName());
        }
        if (!CommonUtils.isEmpty(configuration.getUserPassword())) {
            properties.setProperty("password", configuration.getUserPassword());
        }
        return properties;
    }
}
