/* Host platform stand-in: a piece of work on an execution context's connection; closing it keeps the connection. */
package org.renranex.dbeaver.model.exec.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public class JDBCSession implements AutoCloseable {

    private final Connection connection;

    public JDBCSession(Connection connection) {
        this.connection = connection;
    }

    public JDBCDatabaseMetaData getMetaData() throws SQLException {
        return new JDBCDatabaseMetaData(connection.getMetaData());
    }

    public String getCatalog() throws SQLException {
        return connection.getCatalog();
    }

    public void setCatalog(String catalog) throws SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public void close() {
    }
}
