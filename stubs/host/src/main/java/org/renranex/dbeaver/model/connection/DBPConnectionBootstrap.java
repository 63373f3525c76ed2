/* Host platform stand-in: what a new connection starts with, such as its default catalog. */
package org.renranex.dbeaver.model.connection;

public class DBPConnectionBootstrap {

    private String defaultCatalogName;

    public String getDefaultCatalogName() {
        return defaultCatalogName;
    }

    public void setDefaultCatalogName(String defaultCatalogName) {
        this.defaultCatalogName = defaultCatalogName;
    }
}
