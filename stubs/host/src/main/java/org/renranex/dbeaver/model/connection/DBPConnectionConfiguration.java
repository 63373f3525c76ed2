/* Host platform stand-in: the settings of a connection (server, database, driver properties). */
package org.renranex.dbeaver.model.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBPConnectionConfiguration {

    private String serverName;
    private String databaseName;
    private String url;
    private String userName;
    private String userPassword;
    private String authModelId;
    private DBPDriverConfigurationType configurationType = DBPDriverConfigurationType.MANUAL;
    private final DBPConnectionBootstrap bootstrap;
    private final Map<String, String> properties;

    public DBPConnectionConfiguration() {
        this.properties = new LinkedHashMap<>();
        this.bootstrap = new DBPConnectionBootstrap();
    }

    public DBPConnectionConfiguration(DBPConnectionConfiguration source) {
        this.serverName = source.serverName;
        this.databaseName = source.databaseName;
        this.properties = new LinkedHashMap<>(source.properties);
        this.url = source.url;
        this.userName = source.userName;
        this.userPassword = source.userPassword;
        this.authModelId = source.authModelId;
        this.configurationType = source.configurationType;
        // In this stub the copy shares the source's bootstrap object, so a change made through
        // either configuration's getBootstrap shows in both, unlike the host, which gives the copy
        // its own bootstrap.
        this.bootstrap = source.bootstrap;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /** The id of the auth model the connection signs in with. */
    public String getAuthModelId() {
        return authModelId;
    }

    public void setAuthModelId(String authModelId) {
        this.authModelId = authModelId;
    }

    public void setConfigurationType(DBPDriverConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    public DBPConnectionBootstrap getBootstrap() {
        return bootstrap;
    }
}
