/*
 * Creates SQLite-based data sources as CloudflareD1DataSource, passing that class to the SQLite
 * provider constructor. The connection properties inherited from the parent are offered without
 * the accountId and apiToken entries. These are the same keys that
 * CloudflareD1ConnectionSettings.removeLegacyCredentials deletes from saved configurations.
 */
package org.renranex.dbeaver.ext.cloudflare.d1;

import java.util.Arrays;
import java.util.Set;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1DataSource;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteDataSourceProvider;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class CloudflareD1DataSourceProvider extends SQLiteDataSourceProvider {

    /**
     * Compared against descriptor ids by exact string.
     */
    private static final Set<String> AUTH_PROPERTIES = Set.of("accountId", "apiToken");

    public CloudflareD1DataSourceProvider() {
        super(CloudflareD1DataSource.class);
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration connectionInfo
    ) throws DBException {
        // Builds a new array in the parent's order, leaving out any descriptor whose id is in
        // AUTH_PROPERTIES.
        return Arrays.stream(super.getConnectionProperties(monitor, driver, dataSourceContainer, connectionInfo))
            .filter(property -> !AUTH_PROPERTIES.contains(property.getId()))
            .toArray(DBPPropertyDescriptor[]::new);
    }
}
