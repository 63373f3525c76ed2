/* Host platform stand-in: the JDBC metadata of a session's connection. */
package org.renranex.dbeaver.model.exec.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class JDBCDatabaseMetaData {

    private final DatabaseMetaData original;

    public JDBCDatabaseMetaData(DatabaseMetaData original) {
        this.original = original;
    }

    public JDBCResultSet getCatalogs() throws SQLException {
        return new JDBCResultSet(original.getCatalogs());
    }

    public JDBCResultSet getSchemas() throws SQLException {
        return new JDBCResultSet(original.getSchemas());
    }

    public JDBCResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException {
        return new JDBCResultSet(original.getTables(catalog, schemaPattern, tableNamePattern, types));
    }

    public JDBCResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return new JDBCResultSet(original.getImportedKeys(catalog, schema, table));
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return original.supportsIntegrityEnhancementFacility();
    }
}
