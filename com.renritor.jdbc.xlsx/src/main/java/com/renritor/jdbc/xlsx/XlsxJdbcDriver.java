/*
 * Registers the spreadsheet JDBC driver and wires together the pieces that turn xlsx files into
 * tables. A connection's Properties become an XlsxDriverProperties object. From that object
 * getDataSourceScanner builds one XlsxTableReaderFactory shared by the metadata reader and the
 * table scanner, so schema discovery and row reading use the same header setting. The version
 * numbers passed to the base constructor are the same constants that XlsxDatabaseMetaData reports.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.FFDataSourceScanner;
import com.renritor.jdbc.files.FFExternalMetadataReader;
import com.renritor.jdbc.files.api.FFConnection;
import com.renritor.jdbc.files.api.FFDatabaseMetaData;
import com.renritor.jdbc.files.api.FFJdbcDriver;
import com.renritor.jdbc.files.database.FFDatabase;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import org.renranex.code.NotNull;

public class XlsxJdbcDriver extends FFJdbcDriver<XlsxDriverProperties> {
    public static final String DRIVER_NAME = "DBeaver XLSX JDBC Driver";
    public static final int DRIVER_VERSION_MAJOR = 1;
    public static final int DRIVER_VERSION_MINOR = 0;
    public static final String DRIVER_PREFIX = "jdbc:dbeaver:file:xlsx:";
    public static final String FILE_EXTENSION = "xlsx";

    static {
        // Runs when the class is loaded; a registration failure becomes a RuntimeException, so
        // loading the class fails instead of leaving an unregistered driver behind.
        try {
            DriverManager.registerDriver(new XlsxJdbcDriver());
        } catch (SQLException e) {
            throw new RuntimeException("Error registering driver", e);
        }
    }

    public XlsxJdbcDriver() {
        super(
            DRIVER_PREFIX,
            DRIVER_VERSION_MAJOR,
            DRIVER_VERSION_MINOR
        );
    }

    @Override
    @NotNull
    public String getDriverIdentifier() {
        return DRIVER_NAME;
    }

    @Override
    @NotNull
    protected FFDatabaseMetaData createDatabaseMetaData(
        @NotNull FFConnection fileConnection,
        @NotNull String url,
        @NotNull FFDatabase storageDatabase
    ) {
        return new XlsxDatabaseMetaData(fileConnection, url, storageDatabase);
    }

    @Override
    public @NotNull DriverPropertyInfo[] getPropertyInfo(
        @NotNull String url,
        @NotNull Properties properties
    ) {
        return new XlsxDriverProperties(properties).properties();
    }

    @Override
    protected @NotNull XlsxDriverProperties getDriverProperties(@NotNull Properties properties) {
        return new XlsxDriverProperties(properties);
    }

    @Override
    protected @NotNull FFDataSourceScanner getDataSourceScanner(@NotNull XlsxDriverProperties properties) {
        XlsxTableReaderFactory xlsxTableReaderFactory = new XlsxTableReaderFactory(properties);
        XlsxTableScanner tableScanner = new XlsxTableScanner(
            new FFExternalMetadataReader<>(new XlsxTablePropertiesParser()),
            new XlsxMetadataReader(properties, xlsxTableReaderFactory),
            xlsxTableReaderFactory
        );
        // Files are filtered to the xlsx extension, and with FILE_IS_SCHEMA each file is treated
        // as a schema whose tables XlsxMetadataReader builds, one per sheet.
        return new FFDataSourceScanner(
            1,
            null,
            properties.defaultSchema(),
            Set.of(FILE_EXTENSION),
            FFDataSourceScanner.ScannerMode.FILE_IS_SCHEMA,
            tableScanner
        );
    }
}
