/*
 * Defines a JDBC SQL dialect, named and identified for this extension, that reports its catalog
 * position as the start.
 */
package org.renranex.dbeaver.ext.tidblake.model;

import org.renranex.dbeaver.model.impl.jdbc.JDBCSQLDialect;

public class TiDBLakeSQLDialect extends JDBCSQLDialect {
    public TiDBLakeSQLDialect() {
        super("TiDBLake SQL", "tidblake");
    }

    @Override
    public boolean isCatalogAtStart() {
        return true;
    }
}
