/* Host platform stand-in: a configured connection, with the configuration it was saved with and the one in use. */
package org.renranex.dbeaver.model;

import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.net.DBWNetworkHandler;
import org.renranex.dbeaver.model.struct.DBSObjectFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBPDataSourceContainer implements DBPObject {

    private final String id;
    private final DBPConnectionConfiguration connectionConfiguration;
    private final DBPConnectionConfiguration actualConnectionConfiguration;
    private final List<DBWNetworkHandler> activeNetworkHandlers = new ArrayList<>();
    private final DBPDriver driver;
    private final Map<Class<?>, DBSObjectFilter> objectFilters = new HashMap<>();

    public DBPDataSourceContainer(String id, DBPConnectionConfiguration connectionConfiguration) {
        this(id, connectionConfiguration, null);
    }

    public DBPDataSourceContainer(String id, DBPConnectionConfiguration connectionConfiguration, DBPDriver driver) {
        this.id = id;
        this.driver = driver;
        this.connectionConfiguration = connectionConfiguration;
        this.actualConnectionConfiguration = new DBPConnectionConfiguration(connectionConfiguration);
    }

    public String getId() {
        return id;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return actualConnectionConfiguration;
    }

    /** The network handlers opened for this connection; the host adds them as it connects. */
    public List<DBWNetworkHandler> getActiveNetworkHandlers() {
        return activeNetworkHandlers;
    }

    public DBPDriver getDriver() {
        return driver;
    }

    /** The user's name filter for objects of a type, or null when there is none. */
    public DBSObjectFilter getObjectFilter(Class<?> type) {
        return objectFilters.get(type);
    }

    public void setObjectFilter(Class<?> type, DBSObjectFilter filter) {
        objectFilters.put(type, filter);
    }
}
