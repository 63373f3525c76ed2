/* Host platform stand-in: a result set of a JDBC session. */
package org.renranex.dbeaver.model.exec.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCResultSet implements AutoCloseable {

    private final ResultSet original;

    public JDBCResultSet(ResultSet original) {
        this.original = original;
    }

    public boolean next() throws SQLException {
        return original.next();
    }

    public int getInt(String column) throws SQLException {
        return original.getInt(column);
    }

    public String getString(String column) throws SQLException {
        return original.getString(column);
    }

    @Override
    public void close() throws SQLException {
        original.close();
    }
}
