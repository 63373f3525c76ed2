/*
 * Opens a TiDB Lake data source through the provider and checks that it keeps the given container
 * and uses the TiDB Lake meta model and dialect. It then queries the provider's object
 * information: targetAddress returns the configured server name, while serverVersion, and any
 * object that is not a container, return null.
 */
package org.renranex.dbeaver.ext.tidblake;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeDataSource;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeMetaModel;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeSQLDialect;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPObject;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

import static org.junit.jupiter.api.Assertions.*;

class TiDBLakeDataSourceProviderTest {

    @Test
    void opensDataSourceAndAnswersTargetAddress() throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // A host:port server name is expected back unchanged as the targetAddress.
        configuration.setServerName("lake.example.com:4000");
        DBPDataSourceContainer container = new DBPDataSourceContainer("lake", configuration);
        TiDBLakeDataSourceProvider provider = new TiDBLakeDataSourceProvider();

        TiDBLakeDataSource dataSource = provider.openDataSource(new ProgressMonitor(), container);
        assertSame(container, dataSource.getContainer());
        assertInstanceOf(TiDBLakeMetaModel.class, dataSource.getMetaModel());
        assertInstanceOf(TiDBLakeSQLDialect.class, dataSource.getSQLDialect());

        assertEquals("lake.example.com:4000", provider.getObjectInformation(container, "targetAddress"));
        assertNull(provider.getObjectInformation(container, "serverVersion"));
        // An anonymous DBPObject that is not a container gets null even for a supported key.
        assertNull(provider.getObjectInformation(new DBPObject() { }, "targetAddress"));
    }
}
