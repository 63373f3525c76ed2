/* Host platform stand-in: a configured connection, with the configuration it was saved with and the one in use. */
package org.renranex.dbeaver.model;

import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.net.DBWNetworkHandler;

import java.util.ArrayList;
import java.util.List;

public class DBPDataSourceContainer implements DBPObject {

    private final String id;
    private final DBPConnectionConfiguration connectionConfiguration;
    private final DBPConnectionConfiguration actualConnectionConfiguration;
    private final List<DBWNetworkHandler> activeNetworkHandlers = new ArrayList<>();

    public DBPDataSourceContainer(String id, DBPConnectionConfiguration connectionConfiguration) {
        this.id = id;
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
}
