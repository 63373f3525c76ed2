/*
 * Supplies the JDBC metadata identity of the spreadsheet driver on top of FFDatabaseMetaData. The
 * driver name and version numbers come from XlsxJdbcDriver's constants and the default connection
 * properties from XlsxDriverProperties. The rest comes from the base class, apart from an empty
 * list of supported data types.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.database.FFDataType;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.renranex.code.NotNull;

class XlsxDatabaseMetaData extends FFDatabaseMetaData {
    XlsxDatabaseMetaData(
        @NotNull FFConnection fileConnection,
        @NotNull String url,
        @NotNull FFDatabase storageDatabase
    ) {
        super(fileConnection, url, storageDatabase);
    }

    @Override
    protected DriverPropertyInfo[] getDefaultDriverProperties() {
        // Built from an empty Properties object, so it reports the declared default values rather
        // than any connection's settings.
        return new XlsxDriverProperties(new Properties()).properties();
    }

    @Override
    public @NotNull String getDriverName() throws SQLException {
        return XlsxJdbcDriver.DRIVER_NAME;
    }

    @Override
    public @NotNull String getDriverVersion() throws SQLException {
        // A literal, not derived from DRIVER_VERSION_MAJOR and DRIVER_VERSION_MINOR, so a version
        // change has to be made in both places.
        return "1.0";
    }

    @Override
    public int getDriverMajorVersion() {
        return XlsxJdbcDriver.DRIVER_VERSION_MAJOR;
    }

    @Override
    public int getDriverMinorVersion() {
        return XlsxJdbcDriver.DRIVER_VERSION_MINOR;
    }

    protected FFDataType[] getSupportedDataTypes() {
        return new FFDataType[0];
    }
}
