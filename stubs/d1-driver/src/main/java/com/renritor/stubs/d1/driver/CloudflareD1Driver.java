// Stand-in for the Cloudflare D1 JDBC driver: "jdbc:dbeaver:d1://<database id>" opens that database's
// SQLite file in the folder the D1 API stand-in serves (system property d1.folder) through sqlite-jdbc.
package com.renritor.stubs.d1.driver;

import com.renritor.stubs.d1.CloudflareD1Service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public final class CloudflareD1Driver implements Driver {

    private static final String URL_PREFIX = "jdbc:dbeaver:d1://";
    /** Tables of the main schema, with the flag pragma table_list gives WITHOUT ROWID tables. */
    private static final String TABLES = "SELECT NULL AS TABLE_CAT, schema AS TABLE_SCHEM, name AS TABLE_NAME,"
        + " CASE type WHEN 'view' THEN 'VIEW' ELSE 'TABLE' END AS TABLE_TYPE, NULL AS REMARKS, wr AS WITHOUT_ROWID"
        + " FROM pragma_table_list WHERE schema = 'main' AND name NOT LIKE 'sqlite_%' AND name LIKE ? ORDER BY name";
    /** A D1 database has the one schema "main". */
    private static final String SCHEMAS = "SELECT name AS TABLE_SCHEM, NULL AS TABLE_CATALOG FROM pragma_database_list"
        + " WHERE name = 'main'";

    static {
        try {
            DriverManager.registerDriver(new CloudflareD1Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String databaseId = url.substring(URL_PREFIX.length());
        Path file;
        try {
            file = CloudflareD1Service.databaseFile(Path.of(System.getProperty("d1.folder", ".")), databaseId);
        } catch (IOException e) {
            throw new SQLException("Cannot read the D1 databases folder", "08001", e);
        }
        if (file == null) {
            throw new SQLException("D1 database " + databaseId + " not found", "3D000");
        }
        String name = file.getFileName().toString().replaceFirst("\\.sqlite$", "");
        Connection sqlite = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties());
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
            (proxy, method, args) -> switch (method.getName()) {
                // A D1 connection belongs to one database, which it reports as its catalog.
                case "getCatalog" -> name;
                case "setCatalog" -> {
                    if (!name.equals(args[0])) {
                        throw new SQLException("This connection belongs to D1 database " + name, "3D000");
                    }
                    yield null;
                }
                case "getMetaData" -> metaData(sqlite.getMetaData());
                default -> invoke(method, sqlite, args);
            });
    }

    private static DatabaseMetaData metaData(DatabaseMetaData sqlite) {
        return (DatabaseMetaData) Proxy.newProxyInstance(CloudflareD1Driver.class.getClassLoader(),
            new Class<?>[]{DatabaseMetaData.class}, (proxy, method, args) -> {
                boolean schemas = method.getName().equals("getSchemas") && args == null;
                if (!schemas && !method.getName().equals("getTables")) {
                    return invoke(method, sqlite, args);
                }
                PreparedStatement statement = sqlite.getConnection().prepareStatement(schemas ? SCHEMAS : TABLES);
                if (!schemas) {
                    statement.setString(1, args[2] == null ? "%" : (String) args[2]);
                }
                statement.closeOnCompletion();
                return statement.executeQuery();
            });
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
