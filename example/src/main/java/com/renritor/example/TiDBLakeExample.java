package com.renritor.example;

import org.renranex.dbeaver.ext.tidblake.TiDBLakeDataSourceProvider;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeDataSource;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

/**
 * Does the host's part for the TiDB Lake plug-in: opens its data source through the provider for a
 * connection to the given server and asks the provider for the connection's target address.
 * Usage: TiDBLakeExample SERVER_NAME
 */
public class TiDBLakeExample {

    public static void main(String[] args) throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setServerName(args[0]);
        DBPDataSourceContainer container = new DBPDataSourceContainer("tidblake", configuration);
        TiDBLakeDataSourceProvider provider = new TiDBLakeDataSourceProvider();
        TiDBLakeDataSource dataSource = provider.openDataSource(new ProgressMonitor(), container);
        System.out.println("data source: " + dataSource.getClass().getSimpleName() + ", dialect: " + dataSource.getSQLDialect().getClass().getSimpleName());
        System.out.println("targetAddress: " + provider.getObjectInformation(container, "targetAddress"));
    }
}
