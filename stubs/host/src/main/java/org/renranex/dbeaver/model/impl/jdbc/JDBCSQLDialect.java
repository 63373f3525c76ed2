/* Host platform stand-in: the SQL dialect of a JDBC data source. */
package org.renranex.dbeaver.model.impl.jdbc;

public class JDBCSQLDialect {

    private final String name;
    private final String id;

    public JDBCSQLDialect(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public boolean isCatalogAtStart() {
        return false;
    }
}
