/* Host platform stand-in: the settings of a connection (server, database, driver properties). */
package org.renranex.dbeaver.model.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBPConnectionConfiguration {

    private String serverName;
    private String databaseName;
    private final Map<String, String> properties;

    public DBPConnectionConfiguration() {
        this.properties = new LinkedHashMap<>();
    }

    public DBPConnectionConfiguration(DBPConnectionConfiguration source) {
        this.serverName = source.serverName;
        this.databaseName = source.databaseName;
        this.properties = new LinkedHashMap<>(source.properties);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
