/* Host platform stand-in: result-set reads that give a default instead of failing. */
package org.renranex.dbeaver.model.impl.jdbc;

import java.sql.SQLException;

import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;

public final class JDBCUtils {

    private JDBCUtils() {
    }

    /** 0 when the column is missing or unreadable. */
    public static int safeGetInt(JDBCResultSet resultSet, String column) {
        try {
            return resultSet.getInt(column);
        } catch (SQLException e) {
            return 0;
        }
    }

    /** null when the column is missing or unreadable. */
    public static String safeGetString(JDBCResultSet resultSet, String column) {
        try {
            return resultSet.getString(column);
        } catch (SQLException e) {
            return null;
        }
    }
}
