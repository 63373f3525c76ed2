/* Host platform stand-in: the platform's SQL text helpers that the parts call. */
package org.renranex.dbeaver.model.sql;

import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.model.impl.jdbc.JDBCSQLDialect;

public final class SQLUtils {

    private SQLUtils() {
    }

    public static JDBCSQLDialect getDialectFromDataSource(GenericDataSource dataSource) {
        return dataSource == null ? null : dataSource.getSQLDialect();
    }

    /** Removes the statement delimiter (";") and the blanks around it from the end of a query. */
    public static String removeQueryDelimiter(JDBCSQLDialect dialect, String query) {
        String result = query.stripTrailing();
        while (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1).stripTrailing();
        }
        return result;
    }
}
