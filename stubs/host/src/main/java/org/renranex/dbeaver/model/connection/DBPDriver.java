/* Host platform stand-in: a driver the host knows: its URL template, meta model and the connection properties it offers. */
package org.renranex.dbeaver.model.connection;

import org.renranex.dbeaver.model.preferences.DBPPropertyDescriptor;

public class DBPDriver {

    private final String sampleURL;
    private final String metaModelClass;
    private final DBPPropertyDescriptor[] connectionProperties;

    public DBPDriver(String sampleURL, String metaModelClass, DBPPropertyDescriptor... connectionProperties) {
        this.sampleURL = sampleURL;
        this.metaModelClass = metaModelClass;
        this.connectionProperties = connectionProperties;
    }

    /** The class name of the generic meta model the driver's plug-in declares for it, or null. */
    public String getMetaModelClass() {
        return metaModelClass;
    }

    public DBPPropertyDescriptor[] getConnectionProperties() {
        return connectionProperties.clone();
    }

    /** The URL for a configuration without its own: the template with {database} filled in. */
    public String getConnectionURL(DBPConnectionConfiguration configuration) {
        String database = configuration.getDatabaseName();
        return sampleURL.replace("{database}", database == null ? "" : database);
    }
}
