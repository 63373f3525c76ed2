/*
 * Declares the two connection properties the spreadsheet driver understands, a default schema name
 * and whether each sheet's first row is a header, and reads them back from a caller's Properties
 * through the FFDriverProperties base.
 */
package com.renritor.jdbc.xlsx;

import com.renritor.jdbc.files.api.FFDriverProperties;
import com.renritor.jdbc.model.DriverPropertyInfoBuilder;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

import org.renranex.code.NotNull;

public class XlsxDriverProperties extends FFDriverProperties {
    public static final DriverPropertyInfo DEFAULT_SCHEMA_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("defaultSchema")
        .withValue("default")
        .withDescription("Default schema name")
        .build();

    public static final DriverPropertyInfo HEADER_PROPERTY = new DriverPropertyInfoBuilder()
        .withName("header")
        .withValue("true")
        .withDescription("Header")
        .withChoices("true", "false")
        .build();

    protected XlsxDriverProperties(@NotNull Properties properties) {
        super(properties);
    }

    String defaultSchema() {
        return getProperty(DEFAULT_SCHEMA_PROPERTY, v -> v);
    }

    boolean header() {
        // Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "yes" or
        // "1" turns header reading off.
        return getProperty(HEADER_PROPERTY, Boolean::parseBoolean);
    }

    @Override
    protected @NotNull DriverPropertyInfo[] getDefaultProperties() {
        return new DriverPropertyInfo[]{
            DEFAULT_SCHEMA_PROPERTY,
            HEADER_PROPERTY,
        };
    }
}
